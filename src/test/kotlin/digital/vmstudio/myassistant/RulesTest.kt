/*
 * The rules and error paths the jobs rest on: the use cases' checks, the tool executor's refusals,
 * the API key store, and the X-Brain and MCP clients' failures.
 */
package digital.vmstudio.myassistant

import androidx.room.Room
import digital.vmstudio.myassistant.data.local.AppDatabase
import digital.vmstudio.myassistant.data.local.secure.ApiKeyStore
import digital.vmstudio.myassistant.data.mcp.McpClient
import digital.vmstudio.myassistant.data.mcp.McpServerConfig
import digital.vmstudio.myassistant.data.remote.AssistantToolExecutor
import digital.vmstudio.myassistant.data.remote.XBrainClient
import digital.vmstudio.myassistant.data.repository.RoomAssistantRepository
import digital.vmstudio.myassistant.domain.model.FinanceSummary
import digital.vmstudio.myassistant.domain.usecase.CreateNoteUseCase
import digital.vmstudio.myassistant.domain.usecase.CreateReminderUseCase
import digital.vmstudio.myassistant.domain.usecase.CreateTaskUseCase
import digital.vmstudio.myassistant.domain.usecase.CreateTransactionUseCase
import digital.vmstudio.myassistant.domain.usecase.ObserveFinanceSummaryUseCase
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val standIns = StandInsRule()

    private val database = Room.inMemoryDatabaseBuilder(standIns.app, AppDatabase::class.java).build()
    private val repository = RoomAssistantRepository(database)

    @After
    fun close() = database.close()

    /**
     * assertThrows takes a plain block, so the suspend block is run through runBlocking inside it.
     * The exception's message must match exactly.
     */
    private fun refused(message: String, block: suspend () -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java) { runBlocking { block() } }.message)

    @Test
    fun useCasesNormalizeAndRefuse() = runBlocking {
        // A fixed clock of 1,000 ms makes every "now" comparison below exact.
        val clock = { 1_000L }
        // The priority is trimmed and upper-cased, so " high " becomes HIGH.
        assertEquals("HIGH", CreateTaskUseCase(repository, clock)(" Buy ", priority = " high ").priority)
        refused("Unsupported task priority.") { CreateTaskUseCase(repository, clock)("x", priority = "medium") }
        refused("Task title cannot be empty.") { CreateTaskUseCase(repository, clock)("  ") }
        // Only the first task was stored, so a refused call writes nothing.
        assertEquals(1, repository.observeTasks().first().size)

        // A blank title is allowed when content is present, and the content is trimmed.
        assertEquals("milk", CreateNoteUseCase(repository, clock)("  ", " milk ").content)
        refused("A note needs a title or some content.") { CreateNoteUseCase(repository, clock)(" ", " ") }

        // A blank recurrence becomes null. 2,000 is after the clock, while 1,000 equals it and is
        // refused, so the time must be strictly later.
        assertNull(CreateReminderUseCase(repository, clock)("Call", 2_000, recurrenceRule = "  ").recurrenceRule)
        refused("Reminder time must be in the future.") { CreateReminderUseCase(repository, clock)("Call", 1_000) }

        // Type and currency are trimmed and upper-cased in the same way as priority.
        val income = CreateTransactionUseCase(repository, clock)(" income ", 500, "Pay", currencyCode = " usd ")
        assertEquals("INCOME" to "USD", income.type to income.currencyCode)
        refused("Amount must be greater than zero.") { CreateTransactionUseCase(repository, clock)("EXPENSE", 0, "Food") }
        refused("Currency must be a three-letter ISO code.") { CreateTransactionUseCase(repository, clock)("EXPENSE", 5, "Food", currencyCode = "USDT") }
        refused("Transaction type must be EXPENSE or INCOME.") { CreateTransactionUseCase(repository, clock)("gift", 5, "Food") }

        val summary = ObserveFinanceSummaryUseCase(repository)
        // An empty period still yields a summary, in INR with zero totals.
        assertEquals(FinanceSummary("INR", 0, 0), summary(0, 10).first())
        CreateTransactionUseCase(repository, clock)("EXPENSE", 300, "Food")
        // The 300 expense lands at the clock's 1,000, inside 0 to 2,000. "inr" matches INR, and
        // the net is 0 − 300.
        assertEquals(-300L, summary(0, 2_000, "inr").first().netMinorUnits)
        // A period whose start equals its end is refused.
        refused("The reporting period is invalid.") { summary(10, 10) }
    }

    @Test
    fun toolExecutorRefusals() = runBlocking {
        val executor = AssistantToolExecutor(repository)
        // The executor reports failures as a JSON object with an error field instead of throwing.
        suspend fun error(tool: String, args: String) = JSONObject(executor.execute(tool, args)).getString("error")
        assertEquals("Unsupported tool: delete_everything", error("delete_everything", "{}"))
        assertEquals("Unsupported tool: query_xbrain_briefing", error("query_xbrain_briefing", "{}"))
        // An amount with three decimals is refused rather than rounded.
        assertEquals("Rounding necessary", error("create_expense", """{"amount":12.345,"category":"Food"}"""))
        assertEquals(
            "The finance period must have an end date after its start date.",
            error("get_finance_summary", """{"start_date":"2026-01-02","end_date":"2026-01-02"}"""),
        )
        assertTrue(error("create_task", "not json").isNotBlank())
        // With no scheduler, a reminder is only saved. The unknown "hourly" rule is dropped rather
        // than refused, as the next line shows.
        assertEquals("Reminder saved.", JSONObject(executor.execute("create_reminder",
            """{"title":"x","local_datetime":"2999-01-01T10:00:00+05:30","recurrence_rule":"hourly"}""")).getString("message"))
        assertNull(repository.observeReminders().first().single().recurrenceRule)
    }

    @Test
    fun keyStoreAndClientFailures() = runBlocking {
        val store = ApiKeyStore(standIns.app)
        assertThrows(IllegalArgumentException::class.java) { store.save(" ") }
        store.save("secret")
        val stored = standIns.app.getSharedPreferences("assistant_secure_settings", 0).all.values.single()
        // The preference holds something other than the plain key, yet read() still returns the
        // key.
        assertNotEquals("secret", stored)
        assertEquals("secret", store.read())
        store.clear()
        assertNull(store.read())

        // An unset X-Brain URL comes back as a failed result, not a thrown exception.
        assertEquals("X-Brain URL is not set.", XBrainClient().getTelemetry().exceptionOrNull()?.message)
        val missing = McpServerConfig("s", "s", standIns.gateway.baseUrl + "/nothing")
        val failure = assertThrows(IOException::class.java) { runBlocking { McpClient().listTools(missing) } }
        assertTrue(failure.message!!.startsWith("HTTP 404"))
    }
}
