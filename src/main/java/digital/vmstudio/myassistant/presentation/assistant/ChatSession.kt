/*
 * Everything one chat screen hands to sendPrompt: the key store, the settings kept in the app's
 * plain preferences, the gateway client, the MCP registry and aggregator, one tool executor that
 * schedules the reminders it creates, one TextToSpeech, and the Compose states of the turn. The
 * AI tab and the lock-screen voice assistant each make one; send runs a turn in the given scope.
 */
package digital.vmstudio.myassistant.presentation.assistant

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import digital.vmstudio.myassistant.data.local.secure.ApiKeyStore
import digital.vmstudio.myassistant.data.mcp.DynamicToolAggregator
import digital.vmstudio.myassistant.data.mcp.McpClient
import digital.vmstudio.myassistant.data.mcp.McpServerRegistry
import digital.vmstudio.myassistant.data.remote.AssistantToolExecutor
import digital.vmstudio.myassistant.data.remote.OmniRouteChatMessage
import digital.vmstudio.myassistant.data.remote.OmniRouteClient
import digital.vmstudio.myassistant.data.remote.XBrainClient
import digital.vmstudio.myassistant.domain.repository.AssistantRepository
import digital.vmstudio.myassistant.reminders.ReminderScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ChatSession(context: Context, val repository: AssistantRepository, scheduler: ReminderScheduler) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val keyStore = ApiKeyStore(context)
    val registry = McpServerRegistry(context)
    val mcpClient = McpClient()
    val toolAggregator = DynamicToolAggregator(mcpClient, registry)

    val gatewayUrl = mutableStateOf(preferences.getString(KEY_GATEWAY_URL, "").orEmpty())
    val xBrainUrl = mutableStateOf(preferences.getString(KEY_XBRAIN_URL, "").orEmpty())
    val model = mutableStateOf(preferences.getString(KEY_MODEL, DEFAULT_MODEL).orEmpty())
    val voiceReplies = mutableStateOf(preferences.getBoolean(KEY_VOICE_REPLIES, false))
    val preferredLocale = mutableStateOf(preferences.getString(KEY_LOCALE, "en").orEmpty())
    val isXBrain = mutableStateOf(keyStore.isXBrainBridgeEnabled())

    val client = OmniRouteClient { gatewayUrl.value }
    val toolExecutor = AssistantToolExecutor(
        repository = repository,
        reminderScheduler = scheduler,
        xBrainClient = XBrainClient { xBrainUrl.value },
        isXBrainEnabled = isXBrain.value,
        toolAggregator = toolAggregator,
    )

    val history = mutableStateListOf<OmniRouteChatMessage>()
    val conversation = mutableStateListOf<ChatLine>()
    val error = mutableStateOf("")
    val showSettings = mutableStateOf(false)
    val loading = mutableStateOf(false)
    val ttsReady = mutableStateOf(false)
    val streamingChunk = mutableStateOf("")
    val textToSpeech = TextToSpeech(context) { status -> ttsReady.value = status == TextToSpeech.SUCCESS }

    /**
     * The prompt goes into the history and the conversation first, since sendPrompt stores it but
     * does not add it there.
     */
    fun send(prompt: String, scope: CoroutineScope) {
        history += OmniRouteChatMessage("user", prompt)
        conversation += ChatLine("user", prompt)
        error.value = ""
        loading.value = true
        scope.launch {
            sendPrompt(
                repository, prompt, keyStore, toolAggregator, client, history, toolExecutor, conversation,
                textToSpeech, error, showSettings, loading, isXBrain, model, voiceReplies, ttsReady,
                preferredLocale, streamingChunk,
            )
        }
    }

    /** Shows the messages stored by earlier turns again, oldest first. */
    suspend fun restoreStoredMessages() {
        repository.observeChatMessages().first().forEach { message ->
            history += OmniRouteChatMessage(message.role, message.content)
            conversation += ChatLine(message.role, message.content)
        }
    }

    suspend fun clear() {
        repository.clearChatHistory()
        history.clear()
        conversation.clear()
    }

    fun setXBrainEnabled(enabled: Boolean) {
        keyStore.setXBrainBridgeEnabled(enabled)
        isXBrain.value = enabled
        toolExecutor.isXBrainEnabled = enabled
    }

    fun saveSettings() {
        preferences.edit()
            .putString(KEY_GATEWAY_URL, gatewayUrl.value.trim())
            .putString(KEY_XBRAIN_URL, xBrainUrl.value.trim())
            .putString(KEY_MODEL, model.value.trim())
            .putBoolean(KEY_VOICE_REPLIES, voiceReplies.value)
            .putString(KEY_LOCALE, preferredLocale.value)
            .apply()
    }

    companion object {
        const val PREFS_NAME = "assistant_settings"
        const val KEY_GATEWAY_URL = "gateway_url"
        const val KEY_XBRAIN_URL = "xbrain_url"
        const val KEY_MODEL = "model"
        const val KEY_VOICE_REPLIES = "voice_replies"
        const val KEY_LOCALE = "reply_locale"
        const val DEFAULT_MODEL = "gpt-4o-mini"
    }
}
