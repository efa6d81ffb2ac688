/*
 * Flips a note's pinned flag, stamps the current time as its update time and writes the changed
 * copy back through the repository.
 */
package digital.vmstudio.myassistant.presentation.home

import digital.vmstudio.myassistant.domain.model.AssistantNote
import digital.vmstudio.myassistant.domain.repository.AssistantRepository

internal suspend fun toggleNotePinned(repository: AssistantRepository, note: AssistantNote) {
    val updated = note.copy(
        isPinned = !note.isPinned,
        updatedAtMillis = System.currentTimeMillis(),
    )
    repository.updateNote(updated)
}
