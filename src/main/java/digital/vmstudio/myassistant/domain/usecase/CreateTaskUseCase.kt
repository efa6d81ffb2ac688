/*
 * Builds and saves a new task after trimming its text and folding the priority into one of four
 * fixed upper-case levels, using the injected clock and id source for the timestamps and
 * identifier, then returns the saved object.
 */
package digital.vmstudio.myassistant.domain.usecase

import digital.vmstudio.myassistant.domain.model.AssistantTask
import digital.vmstudio.myassistant.domain.repository.AssistantRepository
import java.util.UUID

class CreateTaskUseCase(
    private val repository: AssistantRepository,
    private val now: () -> Long = System::currentTimeMillis,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    suspend operator fun invoke(
        title: String,
        details: String = "",
        dueAtMillis: Long? = null,
        priority: String = "NORMAL",
    ): AssistantTask {
        val normalizedTitle = title.trim()
        require(normalizedTitle.isNotEmpty()) { "Task title cannot be empty." }
        // Case and surrounding spaces are ignored, so " high " becomes "HIGH" and passes the check
        // below.
        val normalizedPriority = priority.trim().uppercase()
        // Any other value, such as "medium", throws IllegalArgumentException before the repository
        // is touched.
        require(normalizedPriority in setOf("LOW", "NORMAL", "HIGH", "URGENT")) { "Unsupported task priority." }
        // Both timestamps share this one clock read.
        val timestamp = now()
        val task = AssistantTask(
            id = newId(),
            title = normalizedTitle,
            details = details.trim(),
            priority = normalizedPriority,
            dueAtMillis = dueAtMillis,
            createdAtMillis = timestamp,
            updatedAtMillis = timestamp,
        )
        repository.addTask(task)
        return task
    }
}
