/*
 * Turns reminder input into a saved reminder: trims the text, rejects empty titles and times not
 * in the future, then stamps it with the injected clock and id source before storing it through
 * the repository and returning it.
 */
package digital.vmstudio.myassistant.domain.usecase

import digital.vmstudio.myassistant.domain.model.AssistantReminder
import digital.vmstudio.myassistant.domain.repository.AssistantRepository
import java.util.UUID

class CreateReminderUseCase(
    private val repository: AssistantRepository,
    private val now: () -> Long = System::currentTimeMillis,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    suspend operator fun invoke(
        title: String,
        scheduledAtMillis: Long,
        description: String = "",
        recurrenceRule: String? = null,
    ): AssistantReminder {
        val normalizedTitle = title.trim()
        require(normalizedTitle.isNotEmpty()) { "Reminder title cannot be empty." }
        // The check takes its own clock read, so a time equal to now fails, and the stored
        // timestamps come from a second read on the next line.
        require(scheduledAtMillis > now()) { "Reminder time must be in the future." }
        val timestamp = now()
        // A recurrence rule that is null or only whitespace is stored as null, so "  " and null
        // end up the same.
        val reminder = AssistantReminder(
            id = newId(),
            title = normalizedTitle,
            description = description.trim(),
            scheduledAtMillis = scheduledAtMillis,
            recurrenceRule = recurrenceRule?.trim()?.takeIf { it.isNotEmpty() },
            createdAtMillis = timestamp,
            updatedAtMillis = timestamp,
        )
        repository.addReminder(reminder)
        return reminder
    }
}
