/*
 * The More tab: backup export and import through the system's document pickers (answered here
 * with a content Uri), a foreign file refused, and sign out.
 */
package digital.vmstudio.myassistant

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import digital.vmstudio.myassistant.domain.model.AssistantNote
import digital.vmstudio.myassistant.domain.model.AssistantReminder
import digital.vmstudio.myassistant.domain.model.AssistantTask
import digital.vmstudio.myassistant.domain.model.MoneyTransaction
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs a backup round trip through the More tab. Five records are seeded and exported to a local
 * file through the picker helper. They are then deleted, imported back and compared, and imported
 * again to see that nothing is added twice. Finally the file is rewritten with another app name to
 * check that import refuses it. The picker helper answers each document picker with a content Uri
 * whose streams read and write the same file.
 */
@RunWith(RobolectricTestRunner::class)
class MoreTabTest {
    private val standIns = StandInsRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIns).around(compose)

    private val repository get() = standIns.app.assistantRepository
    /**
     * One file serves every pick: export writes it and each import reads it back.
     */
    private val file = File("target/backup-test.json")

    /** Presses the entry and answers the picker it opens with a Uri served from the file. */
    private fun pick(entry: String, uri: Uri) {
        compose.click(entry)
        // Both streams are registered so the same helper answers export and import pickers. The
        // result goes to the last activity started for result, with RESULT_OK and the Uri as data.
        compose.runOnUiThread {
            val shadow = shadowOf(compose.activity)
            shadowOf(compose.activity.contentResolver).apply {
                registerOutputStreamSupplier(uri) { file.outputStream() }
                registerInputStreamSupplier(uri) { file.inputStream() }
            }
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /**
     * Counts in the order tasks, transactions, reminders, notes.
     */
    private fun counts() = runBlocking {
        listOf(
            repository.observeTasks().first().size, repository.observeTransactions().first().size,
            repository.observeReminders().first().size, repository.observeNotes().first().size,
        )
    }

    @Test
    fun exportImportRefuseAndSignOut() {
        runBlocking {
            repository.addTask(AssistantTask("t1", "One", createdAtMillis = 1, updatedAtMillis = 1))
            repository.addTask(AssistantTask("t2", "Two", dueAtMillis = 9, createdAtMillis = 2, updatedAtMillis = 2))
            repository.addTransaction(MoneyTransaction("m1", "EXPENSE", 1250, category = "Food", occurredAtMillis = 3, createdAtMillis = 3))
            repository.addReminder(AssistantReminder("r1", "Call", scheduledAtMillis = 4, recurrenceRule = "DAILY", createdAtMillis = 4, updatedAtMillis = 4))
            repository.addNote(AssistantNote("n1", "Idea", "text", true, 5, 5))
        }
        compose.click("More")
        pick("Export backup", Uri.parse("content://backups/export.json"))
        compose.waitForText("Backup exported successfully!")
        val json = JSONObject(file.readText())
        assertEquals(1, json.getInt("version"))
        assertEquals("digital.vmstudio.myassistant", json.getString("app"))
        // Two tasks and one of each other kind, matching the seed.
        assertEquals(listOf(2, 1, 1, 1), listOf("tasks", "transactions", "reminders", "notes").map { json.getJSONArray(it).length() })
        // Kept to check that import restores tasks equal to the exported ones.
        val before = runBlocking { repository.observeTasks().first() }

        runBlocking {
            listOf("t1", "t2").forEach { repository.deleteTask(it) }
            repository.deleteTransaction("m1")
            repository.deleteReminder("r1")
            repository.deleteNote("n1")
        }
        pick("Import backup", Uri.parse("content://backups/import.json"))
        compose.waitForText("Imported 2 tasks, 1 transactions, 1 reminders and 1 notes.")
        assertEquals(before, runBlocking { repository.observeTasks().first() })
        // The records just imported are present, and a second import of the same file adds none.
        pick("Import backup", Uri.parse("content://backups/again.json"))
        compose.waitForText("Imported 0 tasks, 0 transactions, 0 reminders and 0 notes.")

        file.writeText(JSONObject(file.readText()).put("app", "other.app").toString())
        // Deleting a note first makes a wrongly accepted import visible, because the note count
        // would then return to one.
        runBlocking { repository.deleteNote("n1") }
        pick("Import backup", Uri.parse("content://backups/foreign.json"))
        compose.waitForText("Import failed: Invalid backup format: unexpected application payload.")
        // Only the note deleted above is missing, so the refused file changed nothing.
        assertEquals(listOf(2, 1, 1, 0), counts())

        compose.click("Sign out")
        compose.waitForText("Signed out.")
    }
}
