/*
 * Wraps each deletable domain record in one sealed type that exposes a display title and a
 * lowercase type name, so tasks, notes, reminders and transactions can be handled alike and a
 * `when` over them stays exhaustive.
 */
package digital.vmstudio.myassistant.presentation.home

import digital.vmstudio.myassistant.domain.model.AssistantNote
import digital.vmstudio.myassistant.domain.model.AssistantReminder
import digital.vmstudio.myassistant.domain.model.AssistantTask
import digital.vmstudio.myassistant.domain.model.MoneyTransaction

sealed interface DeletableItem {
    val title: String
    val typeName: String

    data class Task(val task: AssistantTask) : DeletableItem {
        override val title = task.title
        override val typeName = "task"
    }

    data class Note(val note: AssistantNote) : DeletableItem {
        /**
         * A blank title, whether empty or whitespace only, falls back to "Untitled Note" so the
         * shown title is never blank.
         */
        override val title = note.title.ifBlank { "Untitled Note" }
        override val typeName = "note"
    }

    data class Reminder(val reminder: AssistantReminder) : DeletableItem {
        override val title = reminder.title
        override val typeName = "reminder"
    }

    data class Transaction(val transaction: MoneyTransaction) : DeletableItem {
        /**
         * The title joins the transaction type, a rupee-prefixed amount passed through
         * formatMinor, and the category in parentheses.
         */
        override val title = "${transaction.type}: ₹${formatMinor(transaction.amountMinorUnits)} (${transaction.category})"
        override val typeName = "transaction"
    }
}
