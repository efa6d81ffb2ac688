/*
 * Validates a reminder's edit form, stores the updated copy and reschedules it when it is enabled.
 * The fields are title, trigger time, description and an optional repeat rule. Any failure goes to
 * onError, and onClose runs regardless.
 */
package digital.vmstudio.myassistant.presentation.home

import digital.vmstudio.myassistant.domain.repository.AssistantRepository
import digital.vmstudio.myassistant.reminders.ReminderScheduler
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal suspend fun saveReminder(
    values: List<String>,
    item: EditableItem,
    repository: AssistantRepository,
    scheduler: ReminderScheduler,
    onError: (String?) -> Unit,
    onClose: () -> Unit
) {
    try {
        val title = values[0].trim()
        require(title.isNotEmpty()) { "Enter a reminder title." }
        // The time must match yyyy-MM-dd HH:mm on a 24-hour clock. It is read in the device's
        // default time zone and then converted to epoch milliseconds.
        val triggerAtMillis = LocalDateTime.parse(
            values[1].trim(),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        ).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // A missing or unrecognised repeat value becomes null rather than raising an error.
        val repeatRule = values.getOrNull(3)?.trim()?.uppercase(Locale.ROOT)
            ?.takeIf { it in listOf("DAILY", "WEEKLY", "MONTHLY") }
        val original = (item as EditableItem.Reminder).reminder
        val updated = original.copy(
            title = title,
            description = values.getOrNull(2)?.trim().orEmpty(),
            scheduledAtMillis = triggerAtMillis,
            recurrenceRule = repeatRule,
            updatedAtMillis = System.currentTimeMillis()
        )
        repository.updateReminder(updated)
        // A disabled reminder is saved but not scheduled.
        if (updated.isEnabled) scheduler.schedule(updated)
    } catch (e: Exception) {
        onError(e.message ?: "Could not update reminder.")
    }
    onClose()
}
