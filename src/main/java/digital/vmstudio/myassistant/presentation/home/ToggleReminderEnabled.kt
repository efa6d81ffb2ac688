/*
 * Turns a reminder on or off, saves the change, then keeps the scheduler in step with the new
 * flag: an enabled reminder is scheduled, and a disabled one has its schedule cancelled by id.
 */
package digital.vmstudio.myassistant.presentation.home

import digital.vmstudio.myassistant.domain.model.AssistantReminder
import digital.vmstudio.myassistant.domain.repository.AssistantRepository
import digital.vmstudio.myassistant.reminders.ReminderScheduler

internal suspend fun toggleReminderEnabled(
    reminder: AssistantReminder,
    repository: AssistantRepository,
    scheduler: ReminderScheduler,
) {
    val updated = reminder.copy(
        isEnabled = !reminder.isEnabled,
        updatedAtMillis = System.currentTimeMillis(),
    )
    repository.updateReminder(updated)
    if (updated.isEnabled) {
        scheduler.schedule(updated)
    } else {
        scheduler.cancel(updated.id)
    }
}
