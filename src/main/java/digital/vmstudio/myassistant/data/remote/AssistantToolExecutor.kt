/*
 * Runs assistant tool calls: each call arrives as a tool name plus a JSON argument string and
 * always leaves as a JSON string whose "ok" field reports success. execute first offers the call
 * to the optional MCP aggregator, then sends built-in names to private handlers that validate
 * arguments, look for a recent identical record, create it through a use case and describe the
 * outcome. Every exception except cancellation becomes an error object, so callers never need
 * their own try/catch. isXBrainEnabled and toolAggregator are mutable and read on every call, so
 * changing them takes effect on the next execute.
 */
package digital.vmstudio.myassistant.data.remote

import digital.vmstudio.myassistant.data.mcp.DynamicToolAggregator
import digital.vmstudio.myassistant.domain.repository.AssistantRepository
import digital.vmstudio.myassistant.domain.usecase.CreateNoteUseCase
import digital.vmstudio.myassistant.domain.usecase.CreateReminderUseCase
import digital.vmstudio.myassistant.domain.usecase.CreateTaskUseCase
import digital.vmstudio.myassistant.domain.usecase.CreateTransactionUseCase
import digital.vmstudio.myassistant.reminders.ReminderScheduler
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * zoneId is used only to turn finance summary dates into midnight boundaries; a null
 * reminderScheduler means reminders are stored but never scheduled.
 */
class AssistantToolExecutor(
    private val repository: AssistantRepository,
    private val zoneId: ZoneId = ZoneId.systemDefault(),
    private val reminderScheduler: ReminderScheduler? = null,
    private val xBrainClient: XBrainClient = XBrainClient(),
    var isXBrainEnabled: Boolean = false,
    var toolAggregator: DynamicToolAggregator? = null
) {

    suspend fun execute(toolName: String, argumentsJson: String): String {
        return try {
            // MCP tools take precedence over the built-in ones.
            val mcpResult = toolAggregator?.tryExecuteMcpTool(toolName, argumentsJson)
            // A null result means the aggregator did not handle the call, so control falls through
            // to the built-in tools; MCP tools get the raw argument string, unparsed.
            if (mcpResult != null) return mcpResult

            // Malformed JSON throws here and is turned into an error object by the generic catch
            // below.
            val arguments = JSONObject(argumentsJson)
            // When X-Brain is disabled its tools give the same "Unsupported tool" error as an
            // unknown name, so the caller cannot tell them apart.
            when (toolName) {
                "create_task" -> createTask(arguments)
                "create_expense" -> createTransaction(arguments, "EXPENSE")
                "create_income" -> createTransaction(arguments, "INCOME")
                "create_reminder" -> createReminder(arguments)
                "create_note" -> createNote(arguments)
                "list_open_tasks" -> listOpenTasks()
                "get_finance_summary" -> financeSummary(arguments)
                "query_xbrain_briefing" -> if (isXBrainEnabled) queryXBrainBriefing() else errorJson("Unsupported tool: $toolName")
                "query_xbrain_telemetry" -> if (isXBrainEnabled) queryXBrainTelemetry() else errorJson("Unsupported tool: $toolName")
                else -> errorJson("Unsupported tool: $toolName")
            }
        } catch (error: CancellationException) {
            // Cancellation must be rethrown rather than caught below, or a cancelled coroutine
            // would carry on as if the tool had failed normally; on the JVM the coroutine
            // cancellation type is this same class.
            throw error
        } catch (error: Exception) {
            // Exceptions without a message get a generic text, and errorJson cuts every message to
            // 240 characters.
            errorJson(error.message ?: "The requested action could not be completed.")
        }
    }

    private suspend fun createTask(arguments: JSONObject): String {
        // getString throws when "title" is missing, which ends as an error object rather than a
        // crash.
        val title = arguments.getString("title").trim()
        require(title.isNotEmpty()) { "Task title cannot be empty." }
        require(title.length <= 300) { "Task title must be 300 characters or fewer." }
        val details = arguments.optString("details").trim()
        // Unknown values fall back quietly: " high " becomes "HIGH", while "critical" or a missing
        // priority becomes "NORMAL".
        val priority = arguments.optString("priority", "NORMAL").trim().uppercase()
            .takeIf { it in listOf("LOW", "NORMAL", "HIGH", "URGENT") } ?: "NORMAL"

        // Treat an identical title created in the last 15 seconds as a repeated tool call.
        val existing = repository.observeOpenTasks().first().firstOrNull {
            // For example, "buy milk" asked for 10 seconds after "Buy milk" was created returns
            // the earlier task with duplicate=true and creates nothing.
            it.title.equals(title, ignoreCase = true) && (System.currentTimeMillis() - it.createdAtMillis < 15_000L)
        }
        if (existing != null) {
            return JSONObject()
                .put("ok", true)
                .put("message", "Task was already recorded.")
                .put("task_id", existing.id)
                .put("title", existing.title)
                .put("duplicate", true)
                .toString()
        }

        val task = CreateTaskUseCase(repository)(title, details, priority = priority)

        return JSONObject()
            .put("ok", true)
            .put("message", "Task saved.")
            .put("task_id", task.id)
            .put("title", task.title)
            .toString()
    }

    private suspend fun createTransaction(arguments: JSONObject, type: String): String {
        // Going through toString lets the amount arrive as either a JSON number or a numeric
        // string; text that is not a number throws NumberFormatException.
        val amount = BigDecimal(arguments.get("amount").toString().trim())
        require(amount > BigDecimal.ZERO) { "Amount must be greater than zero." }
        require(amount <= BigDecimal("1000000000")) { "Amount exceeds maximum limit." }
        // RoundingMode.UNNECESSARY rejects more than two decimals, so 12.345 fails, while 12.5
        // becomes 12.50 and then 1250 minor units; the upper limit keeps longValueExact from
        // overflowing.
        val minorUnits = amount
            .setScale(2, RoundingMode.UNNECESSARY)
            .movePointRight(2)
            .longValueExact()
        // "category" is required, but a blank value is stored as "Other".
        val category = arguments.getString("category").trim().ifEmpty { "Other" }
        val description = arguments.optString("description").trim()

        // Only the 10 most recent transactions are checked for a repeated call within 15 seconds.
        val existing = repository.observeTransactions().first().take(10).firstOrNull {
            // A repeat needs type, exact minor units and category, ignoring case, to all match; a
            // different description does not stop a match.
            it.type == type && it.amountMinorUnits == minorUnits && it.category.equals(category, ignoreCase = true) && (System.currentTimeMillis() - it.createdAtMillis < 15_000L)
        }
        if (existing != null) {
            return JSONObject()
                .put("ok", true)
                .put("message", "Transaction was already recorded.")
                .put("transaction_id", existing.id)
                .put("type", existing.type)
                .put("amount_minor_units", existing.amountMinorUnits)
                .put("duplicate", true)
                .toString()
        }

        // Currency is always INR, the same currency financeSummary totals.
        val transaction = CreateTransactionUseCase(repository)(
            type = type,
            amountMinorUnits = minorUnits,
            category = category,
            description = description,
            currencyCode = "INR"
        )

        return JSONObject()
            .put("ok", true)
            .put("message", if (type == "EXPENSE") "Expense saved." else "Income saved.")
            .put("transaction_id", transaction.id)
            .put("type", transaction.type)
            .put("amount_minor_units", transaction.amountMinorUnits)
            .put("currency", transaction.currencyCode)
            .put("category", transaction.category)
            .toString()
    }

    private suspend fun createReminder(arguments: JSONObject): String {
        val title = arguments.getString("title").trim()
        require(title.isNotEmpty()) { "Reminder title cannot be empty." }
        // The value must carry an explicit offset, such as +05:30, because OffsetDateTime.parse
        // rejects a bare local time; a bad format ends as an error object.
        val scheduledAt = OffsetDateTime.parse(arguments.getString("local_datetime"))
            .toInstant().toEpochMilli()
        require(scheduledAt > System.currentTimeMillis()) { "Reminder time must be in the future." }
        // Missing or unrecognised rules give null, which makes a one-off reminder and leaves
        // recurrence_rule out of the response.
        val recurrence = arguments.optString("recurrence_rule").trim().uppercase()
            .takeIf { it in listOf("DAILY", "WEEKLY", "MONTHLY") }

        // A reminder with the same title within a minute of the requested time counts as a duplicate.
        val existing = repository.observeReminders().first().firstOrNull {
            // All reminders are checked, including past ones; a request for 09:00:30 matches an
            // existing 09:00:00 reminder of the same title, while 09:01:00 does not.
            it.title.equals(title, ignoreCase = true) &&
                kotlin.math.abs(it.scheduledAtMillis - scheduledAt) < 60_000L
        }
        if (existing != null) {
            return JSONObject()
                .put("ok", true)
                .put("message", "A reminder for this time already exists.")
                .put("reminder_id", existing.id)
                .put("duplicate", true)
                .toString()
        }

        val reminder = CreateReminderUseCase(repository)(
            title = title,
            scheduledAtMillis = scheduledAt,
            description = arguments.optString("details"),
            recurrenceRule = recurrence
        )
        // Scheduling runs only after the reminder has been stored, so a stored reminder exists
        // even without a scheduler.
        reminderScheduler?.schedule(reminder)
        // Permission is checked after scheduling, so the message tells the user whether a
        // notification can actually appear.
        val message = when {
            reminderScheduler == null -> "Reminder saved."
            reminderScheduler.notificationsAllowed() -> "Reminder saved and scheduled."
            else -> "Reminder saved, but notification permission is disabled in Android settings."
        }

        return JSONObject()
            .put("ok", true)
            .put("message", message)
            .put("reminder_id", reminder.id)
            .put("scheduled_at_epoch_millis", reminder.scheduledAtMillis)
            .also { json -> recurrence?.let { json.put("recurrence_rule", it) } }
            .toString()
    }

    private suspend fun createNote(arguments: JSONObject): String {
        val content = arguments.getString("content").trim()
        require(content.isNotEmpty()) { "Note content cannot be empty." }
        val title = arguments.optString("title").trim()

        // Only the 5 most recent notes are checked for identical content saved within 15 seconds.
        val existing = repository.observeNotes().first().take(5).firstOrNull {
            // Unlike the title checks elsewhere, content must match exactly, including case.
            it.content == content && (System.currentTimeMillis() - it.createdAtMillis < 15_000L)
        }
        if (existing != null) {
            return JSONObject()
                .put("ok", true)
                .put("message", "Note was already saved.")
                .put("note_id", existing.id)
                .put("duplicate", true)
                .toString()
        }

        val note = CreateNoteUseCase(repository)(
            title = title,
            content = content
        )

        return JSONObject()
            .put("ok", true)
            .put("message", "Note saved.")
            .put("note_id", note.id)
            .toString()
    }

    private suspend fun listOpenTasks(): String {
        // A missing due time is written as JSONObject.NULL because putting a Kotlin null would
        // drop the key; every task then has due_at_epoch_millis.
        val tasks = repository.observeOpenTasks().first().map { task ->
            JSONObject()
                .put("id", task.id)
                .put("title", task.title)
                .put("details", task.details)
                .put("priority", task.priority)
                .put("due_at_epoch_millis", task.dueAtMillis ?: JSONObject.NULL)
        }
        return JSONObject()
            .put("ok", true)
            .put("tasks", JSONArray(tasks))
            .toString()
    }

    private suspend fun financeSummary(arguments: JSONObject): String {
        val startDate = LocalDate.parse(arguments.getString("start_date"))
        val endDate = LocalDate.parse(arguments.getString("end_date"))
        // The end date is exclusive and must be strictly later, so equal dates are rejected and
        // dates one day apart cover exactly one day.
        require(startDate.isBefore(endDate)) { "The finance period must have an end date after its start date." }
        // Boundaries are midnight in zoneId, so the same dates can cover different instants on
        // devices in different time zones.
        val startMillis = startDate.atStartOfDay(zoneId).toInstant().toEpochMilli()
        val endMillis = endDate.atStartOfDay(zoneId).toInstant().toEpochMilli()
        // Only INR totals are counted; records in other currencies never appear in the summary.
        val income = repository.observeIncomeTotal(startMillis, endMillis, "INR").first() ?: 0L
        val expense = repository.observeExpenseTotal(startMillis, endMillis, "INR").first() ?: 0L
        return JSONObject()
            .put("ok", true)
            .put("currency", "INR")
            .put("start_date_inclusive", startDate.toString())
            .put("end_date_exclusive", endDate.toString())
            .put("income_minor_units", income)
            .put("expense_minor_units", expense)
            .put("net_minor_units", income - expense)
            .toString()
    }

    private suspend fun queryXBrainBriefing(): String {
        // fold turns a failed X-Brain result into an ordinary error object instead of letting it
        // reach execute's catch.
        return xBrainClient.getMasterBriefing().fold(
            onSuccess = { briefing ->
                JSONObject().put("ok", true).put("briefing", briefing).toString()
            },
            onFailure = { error ->
                errorJson("Could not retrieve briefing from X-Brain: ${error.message}")
            }
        )
    }

    /**
     * Works like the briefing query, putting the telemetry value under the "telemetry" key.
     */
    private suspend fun queryXBrainTelemetry(): String {
        return xBrainClient.getTelemetry().fold(
            onSuccess = { telemetry ->
                JSONObject().put("ok", true).put("telemetry", telemetry).toString()
            },
            onFailure = { error ->
                errorJson("Could not retrieve telemetry from X-Brain: ${error.message}")
            }
        )
    }

    /**
     * The 240-character cap bounds error text that may come from exception messages or remote
     * failures.
     */
    private fun errorJson(message: String): String {
        return JSONObject()
            .put("ok", false)
            .put("error", message.take(240))
            .toString()
    }
}
