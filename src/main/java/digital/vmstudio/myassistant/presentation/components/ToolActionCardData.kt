/*
 * What a ToolExecutionCard shows for one record a tool created: a task, a transaction, a reminder
 * or a note. fromToolResult builds it from the tool's name, its arguments and its JSON result.
 */
package digital.vmstudio.myassistant.presentation.components

import digital.vmstudio.myassistant.presentation.home.formatDateTime
import org.json.JSONObject

sealed interface ToolActionCardData {
    data class TaskCreated(val title: String, val category: String? = null) : ToolActionCardData
    data class TransactionCreated(
        val type: String,
        val amountRupees: Double,
        val category: String?,
        val note: String?,
    ) : ToolActionCardData
    data class ReminderCreated(val title: String, val scheduledTime: String) : ToolActionCardData
    data class NoteCreated(val title: String) : ToolActionCardData

    companion object {
        /**
         * Null for any other tool, a failed call or a duplicate, which created nothing.
         */
        fun fromToolResult(toolName: String, argumentsJson: String, resultJson: String): ToolActionCardData? {
            val result = runCatching { JSONObject(resultJson) }.getOrNull() ?: return null
            if (!result.optBoolean("ok") || result.optBoolean("duplicate")) return null
            val arguments = runCatching { JSONObject(argumentsJson) }.getOrElse { JSONObject() }
            return when (toolName) {
                "create_task" -> TaskCreated(result.optString("title"))
                "create_expense", "create_income" -> TransactionCreated(
                    type = result.optString("type"),
                    amountRupees = result.optLong("amount_minor_units") / 100.0,
                    category = result.optString("category"),
                    note = arguments.optString("description"),
                )
                "create_reminder" -> ReminderCreated(
                    arguments.optString("title").trim(),
                    formatDateTime(result.optLong("scheduled_at_epoch_millis")),
                )
                "create_note" -> NoteCreated(arguments.optString("title").trim().ifBlank { "Untitled Note" })
                else -> null
            }
        }
    }
}
