/*
 * The Reminders and Notes tabs, with their records made through the chat.
 */
package digital.vmstudio.myassistant

import android.app.AlarmManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import digital.vmstudio.myassistant.data.local.secure.ApiKeyStore
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test drives MainActivity under Robolectric through the chat's /tool prompts and the tabs,
 * then checks the result in three places: the screen, the stored records and the alarms the shadow
 * AlarmManager holds.
 */
@RunWith(RobolectricTestRunner::class)
class RecordTabsTest {
    /**
     * StandInsRule is the outer link of the chain, so its before() runs before the activity
     * launches and its after() runs after the activity is gone.
     */
    private val standIns = StandInsRule()
    /**
     * The activity is launched by this rule, which is why the gateway URLs must already be in the
     * preferences when it starts.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIns).around(compose)

    private val repository get() = standIns.app.assistantRepository
    /**
     * This is a getter, so each read re-fetches the shadow's current alarm list, and the lambdas
     * passed to waitUntil see each change as it lands.
     */
    private val alarms get() = shadowOf(standIns.app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /**
     * Sends one prompt from the AI tab and waits for the "Tool results" reply, then clicks More
     * before the caller picks the Reminders or Notes tab.
     */
    private fun chat(prompt: String) {
        // A key is saved before every prompt, so the chat has one when it sends.
        ApiKeyStore(standIns.app).save("key")
        compose.chat(prompt, "Tool results")
        compose.click("More")
    }

    @Test
    fun remindersPauseResumeEditDelete() {
        // Two hours ahead keeps the time in the future. Dropping the nanos makes the ISO text sent
        // in the prompt and the epoch millis compared below name the same instant.
        val at = OffsetDateTime.now().plusHours(2).withNano(0)
        chat("""/tool create_reminder {"title":"Standup","local_datetime":"$at"}""")
        compose.click("Reminders")
        compose.waitForText("Active")
        compose.click("Pause")
        compose.waitForText("Paused")
        // Pausing must leave no alarm armed. The check is polled because the Paused label and the
        // alarm change need not land together.
        compose.waitUntil(15_000) { alarms.isEmpty() }
        compose.click("Resume")
        compose.waitForText("Active")
        // Resuming re-arms exactly one alarm, at the original time.
        compose.waitUntil(15_000) { alarms.map { it.triggerAtMs } == listOf(at.toInstant().toEpochMilli()) }

        compose.click("Edit")
        // "tomorrow" does not fit the yyyy-MM-dd HH:mm pattern, so saving must fail with a parse
        // error and leave the stored time unchanged.
        compose.fillForm("Time (yyyy-MM-dd HH:mm)" to "tomorrow")
        compose.save()
        compose.waitForText("could not be parsed")
        assertEquals(at.toInstant().toEpochMilli(), runBlocking { repository.observeReminders().first() }.single().scheduledAtMillis)

        // Seconds and nanos are zeroed because the form holds only minutes. The time the form
        // parses back then equals laterMillis exactly.
        val later = LocalDateTime.now().plusDays(3).withSecond(0).withNano(0)
        compose.click("Edit")
        compose.fillForm(
            "Time (yyyy-MM-dd HH:mm)" to later.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
            "Repeat (none, daily, weekly, monthly)" to "daily",
        )
        compose.save()
        compose.waitForText(" · Daily")
        // The form takes a local time, so it is turned into an instant through the system default
        // zone, just as the stored value is expected to be.
        val laterMillis = later.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val stored = runBlocking { repository.observeReminders().first() }.single()
        // The form's "daily" is stored as the rule "DAILY", and the new time replaces the old one.
        assertEquals(laterMillis to "DAILY", stored.scheduledAtMillis to stored.recurrenceRule)
        compose.waitUntil(15_000) { alarms.map { it.triggerAtMs } == listOf(laterMillis) }

        compose.click("Delete")
        compose.waitForText("Delete reminder “Standup”?")
        compose.click("Confirm delete")
        compose.waitUntil(15_000) { runBlocking { repository.observeReminders().first() }.isEmpty() }
        // The alarm must already be cancelled by the time the record is gone, so this is checked
        // once rather than polled.
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun notesPinEditRefuseDelete() {
        chat("""/tool create_note {"title":"Alpha","content":"first"}""")
        chat("""/tool create_note {"title":"Beta","content":"second"}""")
        // Each prompt is a separate chat turn, so the test waits until both notes are stored
        // before opening the tab.
        compose.waitUntil(15_000) { runBlocking { repository.observeNotes().first() }.size == 2 }
        compose.click("Notes")
        compose.waitForText("Alpha")
        // The second Pin in list order belongs to Alpha, as the wait for "📌 Alpha" then confirms.
        compose.onAllNodesWithText("Pin")[1].performClick()
        compose.waitForText("📌 Alpha")
        val top = { text: String -> compose.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot.top }
        // Once pinned, Alpha is laid out above Beta. The test compares the top edge of each note's
        // node in root coordinates.
        assertTrue(top("Alpha") < top("Beta"))
        // The pinned note is now first, so the first Edit opens Alpha.
        compose.onAllNodesWithText("Edit")[0].performClick()
        compose.fillForm("Title" to "Alpha 2")
        compose.save()
        compose.waitForText("📌 Alpha 2")
        compose.onAllNodesWithText("Edit")[0].performClick()
        // A blank title with empty content is refused with a message. The final check shows the
        // stored title stayed "Alpha 2".
        compose.fillForm("Title" to " ", "Content" to "")
        compose.save()
        compose.waitForText("Write a title or note.")
        // The second Delete belongs to Beta, the unpinned note below Alpha.
        compose.onAllNodesWithText("Delete")[1].performClick()
        compose.click("Confirm delete")
        compose.waitForGone("Beta")
        assertEquals(listOf("Alpha 2"), runBlocking { repository.observeNotes().first() }.map { it.title })
    }
}
