/*
 * Deletes a task, transaction, reminder or note by id according to its variant, reports any
 * failure through onError and always calls onClose afterwards.
 */
package digital.vmstudio.myassistant.presentation.home

import digital.vmstudio.myassistant.domain.repository.AssistantRepository
import digital.vmstudio.myassistant.reminders.ReminderScheduler

internal suspend fun deleteItem(
    item: DeletableItem,
    repository: AssistantRepository,
    scheduler: ReminderScheduler,
    onError: (String?) -> Unit,
    onClose: () -> Unit
) {
    try {
        when (item) {
            is DeletableItem.Task -> repository.deleteTask(item.task.id)
            is DeletableItem.Transaction -> repository.deleteTransaction(item.transaction.id)
            is DeletableItem.Reminder -> {
                // The schedule is cancelled before deletion, so if the deletion then throws, the
                // reminder stays stored but is no longer scheduled.
                scheduler.cancel(item.reminder.id)
                repository.deleteReminder(item.reminder.id)
            }
            is DeletableItem.Note -> repository.deleteNote(item.note.id)
        }
    } catch (e: Exception) {
        onError(e.message ?: "Could not delete item.")
    }
    onClose()
}
