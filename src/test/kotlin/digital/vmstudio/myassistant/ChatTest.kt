/*
 * The AI tab against the gateway stand-in: the missing key, settings, a plain turn, stored chat
 * after a restart, Clear chat, the tools with their cards, a refused key and spoken replies.
 */
package digital.vmstudio.myassistant

import android.app.AlarmManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import digital.vmstudio.myassistant.data.local.secure.ApiKeyStore
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val standIns = StandInsRule(acceptedKey = "test-key")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIns).around(compose)

    /**
     * A getter, so the app is read only after the rule has started it.
     */
    private val repository get() = standIns.app.assistantRepository

    @Test
    fun keySettingsTurnRestartAndClear() {
        compose.click("AI")
        // With no key stored yet, the reply is the missing-key message.
        compose.chat("hello", "API key not configured")
        compose.waitForText("API key: not set")
        compose.field("API key").performTextInput("test-key")
        compose.click("Save key")
        compose.waitForText("API key: set")
        compose.fillForm("Model" to "test-model")
        compose.save()
        compose.chat("hello", "You said: hello")
        // The last two stored rows are the user turn and the reply; the reply is stored with its
        // Markdown bold markers while the screen shows plain text.
        val stored = runBlocking { repository.observeChatMessages().first() }.takeLast(2)
        assertEquals(listOf("user" to "hello", "assistant" to "**You said:** hello"), stored.map { it.role to it.content })

        // Recreating the activity checks that the chat and the model setting are read back from
        // storage.
        compose.activityRule.scenario.recreate()
        compose.click("AI")
        compose.waitForText("You said: hello")
        compose.click("Settings")
        compose.field("Model").assertTextContains("test-model")
        compose.click("Close")
        compose.click("Clear chat")
        compose.waitForGone("You said")
        assertEquals(0, runBlocking { repository.observeChatMessages().first() }.size)
    }

    @Test
    fun toolsCreateRecordsAndShowCards() {
        ApiKeyStore(standIns.app).save("test-key")
        compose.chat("""/tool create_task {"title":"Buy milk","priority":"high"}""", "create_task: Task saved.")
        compose.waitForText("Task Created")
        // The same title again is reported as already recorded, and the task count stays at one.
        compose.chat("""/tool create_task {"title":"Buy milk"}""", "Task was already recorded.")
        assertEquals(1, runBlocking { repository.observeTasks().first() }.size)
        compose.chat("""/tool create_expense {"amount":450.5,"category":"Food"}""", "create_expense: Expense saved.")
        compose.waitForText("Expense Recorded")
        // 450.5 is stored as 45050 minor units, the amount times 100.
        assertEquals(45050L, runBlocking { repository.observeTransactions().first() }.single().amountMinorUnits)
        val today = LocalDate.now()
        compose.chat(
            """/tool get_finance_summary {"start_date":"$today","end_date":"${today.plusDays(1)}"}""",
            "\"expense_minor_units\":45050",
        )
        compose.chat("/tool list_open_tasks {}", "\"title\":\"Buy milk\"")
        // Nanoseconds are dropped so that the timestamp in the tool call and the stored
        // milliseconds describe the same instant.
        val at = OffsetDateTime.now().plusHours(2).withNano(0)
        compose.chat("""/tool create_reminder {"title":"Call mom","local_datetime":"$at"}""", "create_reminder: Reminder saved")
        compose.waitForText("Reminder Scheduled")
        val reminder = runBlocking { repository.observeReminders().first() }.single()
        assertEquals(at.toInstant().toEpochMilli(), reminder.scheduledAtMillis)
        val alarms = shadowOf(standIns.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Exactly one alarm is expected, set for the reminder's time.
        assertEquals(listOf(reminder.scheduledAtMillis), alarms.map { it.triggerAtMs })
        compose.click("Tasks")
        compose.waitForText("Buy milk")
    }

    @Test
    fun refusedKeyShowsTheGatewayMessage() {
        ApiKeyStore(standIns.app).save("wrong-key")
        compose.chat("hello", "Gateway error 401: Invalid API key.")
    }

    @Test
    fun voiceRepliesAreSpoken() {
        ApiKeyStore(standIns.app).save("test-key")
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The test reports SUCCESS to the engine's init listener itself, on the UI thread, so
        // speech can start.
        compose.runOnUiThread { shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS) }
        compose.click("AI")
        compose.click("Settings")
        compose.toggle("Voice replies")
        compose.save()
        compose.chat("hello", "You said: hello")
        // The reply shows before it is stored and spoken.
        compose.waitUntil(15_000) { shadowOf(tts).lastSpokenText != null }
        // The spoken text is the stored reply, Markdown markers included.
        assertEquals("**You said:** hello", shadowOf(tts).lastSpokenText)
    }
}
