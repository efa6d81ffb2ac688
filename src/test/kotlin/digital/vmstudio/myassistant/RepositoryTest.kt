/*
 * RoomAssistantRepository on a real Room database: each record type's round trip, open tasks,
 * the totals' half-open window, type and currency, note search, clearing chat, and the one-shot
 * members that came from RoomAssistantRepository.2.kt.
 */
package digital.vmstudio.myassistant

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import digital.vmstudio.myassistant.data.local.AppDatabase
import digital.vmstudio.myassistant.data.repository.RoomAssistantRepository
import digital.vmstudio.myassistant.domain.model.AssistantChatMessage
import digital.vmstudio.myassistant.domain.model.AssistantNote
import digital.vmstudio.myassistant.domain.model.AssistantReminder
import digital.vmstudio.myassistant.domain.model.AssistantTask
import digital.vmstudio.myassistant.domain.model.MoneyTransaction
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh database, which close()
     * shuts afterwards.
     */
    private val database = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()
    private val repository = RoomAssistantRepository(database)

    @After
    fun close() = database.close()

    private fun task(id: String, status: String = "OPEN", at: Long = 1) = AssistantTask(id, "T $id", status = status, createdAtMillis = at, updatedAtMillis = at)
    /**
     * Transactions default to INR and the category Food, with the same time for occurrence and
     * creation.
     */
    private fun money(id: String, type: String, amount: Long, at: Long, currency: String = "INR") =
        MoneyTransaction(id, type, amount, currency, "Food", occurredAtMillis = at, createdAtMillis = at)
    /**
     * Every reminder here is scheduled at 100, so only the enabled flag and the stamps vary.
     */
    private fun reminder(id: String, enabled: Boolean = true, at: Long = 1) =
        AssistantReminder(id, "R $id", scheduledAtMillis = 100, isEnabled = enabled, createdAtMillis = at, updatedAtMillis = at)
    private fun note(id: String, title: String, content: String, pinned: Boolean = false, at: Long = 1) = AssistantNote(id, title, content, pinned, at, at)

    @Test
    fun eachRecordTypeRoundTrips() = runBlocking {
        repository.addTask(task("a"))
        // An update replaces the whole stored record that has the same id.
        repository.updateTask(task("a").copy(title = "changed"))
        assertEquals("changed", repository.getTask("a")?.title)
        repository.addTransaction(money("m", "EXPENSE", 100, 1))
        repository.updateTransaction(money("m", "EXPENSE", 250, 1))
        assertEquals(listOf(250L), repository.observeTransactions().first().map { it.amountMinorUnits })
        repository.addReminder(reminder("r"))
        repository.updateReminder(reminder("r", enabled = false))
        assertEquals(false, repository.getReminder("r")?.isEnabled)
        // Disabling a reminder drops it from the enabled-only flow while it stays readable by id.
        assertTrue(repository.observeEnabledReminders().first().isEmpty())
        repository.addNote(note("n", "t", "c"))
        repository.updateNote(note("n", "t", "new"))
        assertEquals("new", repository.getNote("n")?.content)
        repository.deleteTask("a")
        repository.deleteTransaction("m")
        repository.deleteReminder("r")
        repository.deleteNote("n")
        assertEquals(
            listOf(0, 0, 0, 0),
            listOf(repository.observeTasks().first().size, repository.observeTransactions().first().size,
                repository.observeReminders().first().size, repository.observeNotes().first().size),
        )
    }

    @Test
    fun openTasksTotalsSearchAndChat() = runBlocking {
        listOf(task("o"), task("p", "IN_PROGRESS", 2), task("c", "COMPLETED", 3)).forEach { repository.addTask(it) }
        // OPEN and IN_PROGRESS both count as open, and COMPLETED does not. The later-created p
        // comes before o.
        assertEquals(listOf("p", "o"), repository.observeOpenTasks().first().map { it.id })
        listOf(
            money("before", "EXPENSE", 1, 999), money("start", "EXPENSE", 10, 1000), money("last", "EXPENSE", 100, 1999),
            money("end", "EXPENSE", 1000, 2000), money("inc", "INCOME", 7, 1500), money("usd", "EXPENSE", 50, 1500, "USD"),
        ).forEach { repository.addTransaction(it) }
        // The window includes its start and excludes its end: 999 and 2000 fall outside, and 1000
        // and 1999 fall inside. INR expenses give 10 + 100 = 110, while the INCOME and USD rows
        // are left out.
        assertEquals(110L, repository.observeExpenseTotal(1000, 2000).first())
        assertEquals(7L, repository.observeIncomeTotal(1000, 2000).first())
        assertEquals(50L, repository.observeExpenseTotal(1000, 2000, "USD").first())
        // A window with no matching rows yields null, not zero.
        assertNull(repository.observeIncomeTotal(3000, 4000).first())
        // The plain range query ignores type and currency, keeping every row from 1000 up to but
        // excluding 2000.
        assertEquals(setOf("start", "last", "inc", "usd"), repository.observeTransactionsBetween(1000, 2000).first().map { it.id }.toSet())

        repository.addNote(note("1", "Milk list", "eggs"))
        repository.addNote(note("2", "Shop", "buy milk"))
        repository.addNote(note("3", "Other", "none"))
        // "milk" matches "Milk list" in a title and "buy milk" in content, so case is ignored and
        // both fields are searched.
        assertEquals(setOf("1", "2"), repository.searchNotes("milk").first().map { it.id }.toSet())

        repository.addChatMessage(AssistantChatMessage("b", "assistant", "hi", 2))
        repository.addChatMessage(AssistantChatMessage("a", "user", "hello", 1))
        // Chat messages come back ordered by their timestamp, not by insertion order.
        assertEquals(listOf("a", "b"), repository.observeChatMessages().first().map { it.id })
        repository.clearChatHistory()
        assertTrue(repository.observeChatMessages().first().isEmpty())
    }

    @Test
    fun movedOneShotMembers() = runBlocking {
        repository.upsertTask(task("a", at = 1))
        repository.upsertTask(task("b", "COMPLETED", 2))
        // Upserting the same id replaces the first task instead of adding a second one.
        repository.upsertTask(task("a", at = 1).copy(title = "replaced"))
        assertEquals(listOf("replaced"), repository.getOpenTasks().map { it.title })
        assertEquals(listOf("b"), repository.listTasks("COMPLETED", 10).map { it.id })
        // A null status lists every status. With a limit of 1 it returns b, the task with the
        // later time.
        assertEquals(listOf("b"), repository.listTasks(null, 1).map { it.id })
        assertTrue(repository.markTaskDone("a"))
        // markTaskDone reports false for an unknown id instead of throwing.
        assertFalse(repository.markTaskDone("missing"))
        assertTrue(repository.getOpenTasks().isEmpty())

        repository.recordTransaction(money("e", "EXPENSE", 5, 1))
        repository.recordTransaction(money("i", "INCOME", 9, 2))
        assertEquals(listOf("e"), repository.listTransactions("EXPENSE", 10).map { it.id })
        // The single most recent transaction is i, the later of the two.
        assertEquals(listOf("i"), repository.getRecentTransactions(1).map { it.id })
        assertEquals(9L, repository.getTransaction("i")?.amountMinorUnits)
        assertNull(repository.getTransaction("missing"))

        repository.scheduleReminder(reminder("on", at = 1))
        repository.scheduleReminder(reminder("off", enabled = false, at = 2))
        assertEquals(listOf("on"), repository.listReminders(includeDisabled = false, limit = 10).map { it.id })
        // With disabled reminders included, off (created at 2) comes before on (created at 1).
        assertEquals(listOf("off", "on"), repository.listReminders(includeDisabled = true, limit = 10).map { it.id })
        assertTrue(repository.setReminderEnabled("off", true))
        // Enabling stamps updatedAtMillis with a time later than the stored 2, not with the old
        // value.
        assertTrue(repository.getReminder("off")!!.let { it.isEnabled && it.updatedAtMillis > 2 })
        assertFalse(repository.setReminderEnabled("missing", true))

        repository.saveNote(note("x", "plain", "c", at = 5))
        repository.saveNote(note("y", "pinned", "c", pinned = true, at = 1))
        // The pinned y comes before x even though x is newer (5 against 1), so pinning outranks
        // time.
        assertEquals(listOf("y", "x"), repository.listNotes(10).map { it.id })
        assertEquals(listOf("y"), repository.listNotes(1).map { it.id })

        (1..3).forEach { repository.appendMessage(AssistantChatMessage("m$it", "user", "text $it", it.toLong())) }
        // The two most recent messages come back oldest first: m2, then m3.
        assertEquals(listOf("m2", "m3"), repository.getRecentMessages(2).map { it.id })
    }
}
