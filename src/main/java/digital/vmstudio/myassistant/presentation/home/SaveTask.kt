/*
 * Saves edits to a task's title, details and priority with a fresh update time, reports any
 * failure through onError and calls onClose afterwards unless the save is cancelled.
 */
package digital.vmstudio.myassistant.presentation.home

import digital.vmstudio.myassistant.domain.repository.AssistantRepository
import java.util.Locale
import java.util.concurrent.CancellationException

internal suspend fun saveTask(
    values: List<String>,
    repository: AssistantRepository,
    item: EditableItem,
    onError: (String?) -> Unit,
    onClose: () -> Unit
) {
    try {
        val title = values[0].trim()
        require(title.isNotEmpty()) { "Enter a task title." }
        // As when adding, a priority outside the four levels falls back to NORMAL.
        val priority = values.getOrNull(2)?.trim()?.uppercase(Locale.ROOT)
            ?.takeIf { it in listOf("LOW", "NORMAL", "HIGH", "URGENT") } ?: "NORMAL"
        repository.updateTask(
            (item as EditableItem.Task).task.copy(
                title = title,
                details = values.getOrNull(1)?.trim().orEmpty(),
                priority = priority,
                updatedAtMillis = System.currentTimeMillis()
            )
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onError(e.message ?: "Could not update task.")
    }
    onClose()
}
