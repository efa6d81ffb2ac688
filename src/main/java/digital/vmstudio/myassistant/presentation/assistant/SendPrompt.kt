/*
 * Runs one assistant turn: it saves the user prompt, sends the chat history with the tool list,
 * runs any tools the model asks for and feeds their results back, then records and may speak the
 * final reply. The Compose states passed in carry error, loading and settings flags back to the
 * UI, and history and conversation are changed in place. The prompt is never added to history
 * here, so the model only sees it if the caller has already put it there.
 */
package digital.vmstudio.myassistant.presentation.assistant

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import digital.vmstudio.myassistant.data.local.secure.ApiKeyStore
import digital.vmstudio.myassistant.data.mcp.DynamicToolAggregator
import digital.vmstudio.myassistant.data.remote.AssistantToolDefinitions
import digital.vmstudio.myassistant.data.remote.AssistantToolExecutor
import digital.vmstudio.myassistant.data.remote.OmniRouteChatMessage
import digital.vmstudio.myassistant.data.remote.OmniRouteClient
import digital.vmstudio.myassistant.domain.model.AssistantChatMessage
import digital.vmstudio.myassistant.domain.repository.AssistantRepository
import digital.vmstudio.myassistant.presentation.components.ToolActionCardData

import java.util.Locale
import java.util.UUID

internal suspend fun sendPrompt(
    repository: AssistantRepository,
    prompt: String,
    keyStore: ApiKeyStore,
    toolAggregator: DynamicToolAggregator,
    client: OmniRouteClient,
    history: SnapshotStateList<OmniRouteChatMessage>,
    toolExecutor: AssistantToolExecutor,
    conversation: SnapshotStateList<ChatLine>,
    textToSpeech: TextToSpeech,
    errorState: MutableState<String>,
    showSettingsState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    isXBrainState: MutableState<Boolean>,
    modelState: MutableState<String>,
    voiceRepliesState: MutableState<Boolean>,
    ttsReadyState: MutableState<Boolean>,
    preferredLocaleState: MutableState<String>,
    streamingChunkState: MutableState<String>,
) {
    try {
        repository.addChatMessage(AssistantChatMessage(UUID.randomUUID().toString(), "user", prompt, System.currentTimeMillis()))

        // A missing key becomes an empty string. A blank key stops the turn before any network
        // call and opens settings.
        val apiKey = keyStore.read().orEmpty()
        if (apiKey.isBlank()) {
            errorState.value = "API key not configured. Please enter your OmniRoute or Gemini API key."
            showSettingsState.value = true
            loadingState.value = false
            return
        }

        // Refreshing first lets the combined tool JSON include any MCP tools that appeared since
        // the last turn.
        toolAggregator.refreshMcpTools()
        val tools = toolAggregator.getCombinedToolsJson(AssistantToolDefinitions.asJsonArray(isXBrainState.value))
        var finalReply = client.sendMessage(apiKey, modelState.value, history.toList(), true, isXBrainState.value, tools)
        var iterations = 0
        // The cap allows at most five follow-up requests, so six calls in total. If the last reply
        // still asks for tools, its text, which may be blank, is used anyway.
        while (finalReply.toolCalls.isNotEmpty() && iterations < 5) {
            val toolCalls = finalReply.toolCalls
            // Add the assistant's turn (with tool calls) to history
            history += OmniRouteChatMessage(
                role = "assistant",
                content = finalReply.text,
                toolCallsJson = finalReply.rawToolCallsJson,
            )
            // Execute each tool and add separate tool result messages
            toolCalls.forEach { toolCall ->
                val result = toolExecutor.execute(toolCall.name, toolCall.argumentsJson)
                // Each result carries the id of its call, so the model can match results when
                // several tools run in one round.
                history += OmniRouteChatMessage(
                    role = "tool",
                    content = result,
                    toolCallId = toolCall.id,
                )
                // Each record a tool created shows as a card line in the conversation.
                ToolActionCardData.fromToolResult(toolCall.name, toolCall.argumentsJson, result)
                    ?.let { conversation += ChatLine("tool", "", it) }
            }
            finalReply = client.sendMessage(apiKey, modelState.value, history.toList(), true, isXBrainState.value, tools)
            iterations++
        }

        // A blank final reply is neither stored nor spoken, and no error is shown.
        if (finalReply.text.isNotBlank()) {
            history += OmniRouteChatMessage("assistant", finalReply.text)
            conversation += ChatLine("assistant", finalReply.text)
            repository.addChatMessage(AssistantChatMessage(UUID.randomUUID().toString(), "assistant", finalReply.text, System.currentTimeMillis()))

            // Voice reply via on-device TTS when enabled and ready
            if (voiceRepliesState.value && ttsReadyState.value) {
                // Only the exact value "hi-IN" picks Hindi. Any other value falls back to English.
                val locale = if (preferredLocaleState.value == "hi-IN") Locale.forLanguageTag("hi-IN") else Locale.ENGLISH
                textToSpeech.language = locale
                // QUEUE_FLUSH drops any speech still playing from an earlier reply.
                textToSpeech.speak(finalReply.text, TextToSpeech.QUEUE_FLUSH, null, "assistant_reply")
            }
        }
    } catch (e: Exception) {
        // Any exception ends the turn, whether from the client, a tool or the repository. History
        // entries added before the failure stay in place.
        errorState.value = e.message ?: "Assistant request failed."
    } finally {
        // This also runs after the early return for a missing key.
        loadingState.value = false
        streamingChunkState.value = ""
    }
}
