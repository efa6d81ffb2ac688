/*
 * Wraps each editable domain record (task, note, reminder or transaction) in one sealed type, so a
 * single value can carry whichever item is being edited and a `when` over it is exhaustive.
 */
package digital.vmstudio.myassistant.presentation.home

import digital.vmstudio.myassistant.domain.model.AssistantNote
import digital.vmstudio.myassistant.domain.model.AssistantReminder
import digital.vmstudio.myassistant.domain.model.AssistantTask
import digital.vmstudio.myassistant.domain.model.MoneyTransaction

sealed interface EditableItem {
    data class Task(val task: AssistantTask) : EditableItem
    data class Note(val note: AssistantNote) : EditableItem
    data class Reminder(val reminder: AssistantReminder) : EditableItem
    data class Transaction(val transaction: MoneyTransaction) : EditableItem
}
