/*
 * Builds a task from dialog form fields and saves it with a new random id and equal created and
 * updated times. It then closes the dialog, and any failure becomes the shared error text.
 */
package digital.vmstudio.myassistant.presentation.home

import androidx.compose.runtime.MutableState

import digital.vmstudio.myassistant.domain.model.AssistantTask
import digital.vmstudio.myassistant.domain.repository.AssistantRepository

import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun addTaskFromForm(
    values: List<String>,
    repository: AssistantRepository,
    error: MutableState<String>,
    dialog: MutableState<AssistantTab?>,
) {
    try {
        val title = values[0].trim()
        require(title.isNotEmpty()) { "Enter a task title." }
        // A missing third field, or one outside the four levels, falls back to NORMAL: " high "
        // gives HIGH and "medium" gives NORMAL.
        val priority = values.getOrNull(2)?.trim()?.uppercase()?.takeIf {
            it in listOf("LOW", "NORMAL", "HIGH", "URGENT")
        } ?: "NORMAL"
        val now = System.currentTimeMillis()
        repository.addTask(
            AssistantTask(
                id = UUID.randomUUID().toString(),
                title = title,
                details = values.getOrNull(1)?.trim().orEmpty(),
                priority = priority,
                createdAtMillis = now,
                updatedAtMillis = now,
            )
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Other failures land here, including a blank title rejected by require above, and the
        // dialog still closes afterwards.
        error.value = e.message ?: "Could not save task."
    }
    dialog.value = null
}
