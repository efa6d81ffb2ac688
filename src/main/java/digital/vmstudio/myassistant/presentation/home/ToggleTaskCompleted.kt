/*
 * Switches a task's status between COMPLETED and OPEN and saves the copy with the current time as
 * its update time.
 */
package digital.vmstudio.myassistant.presentation.home

import digital.vmstudio.myassistant.domain.model.AssistantTask
import digital.vmstudio.myassistant.domain.repository.AssistantRepository

internal suspend fun toggleTaskCompleted(repository: AssistantRepository, task: AssistantTask) {
    // Any status other than COMPLETED becomes COMPLETED.
    val updated = task.copy(
        status = if (task.status == "COMPLETED") "OPEN" else "COMPLETED",
        updatedAtMillis = System.currentTimeMillis(),
    )
    repository.updateTask(updated)
}
