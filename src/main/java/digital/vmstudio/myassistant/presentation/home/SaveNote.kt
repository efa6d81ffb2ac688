/*
 * Saves edits to a note's title and content with a fresh update time, reports any failure through
 * onError and always calls onClose afterwards.
 */
package digital.vmstudio.myassistant.presentation.home

import digital.vmstudio.myassistant.domain.repository.AssistantRepository

internal suspend fun saveNote(
    values: List<String>,
    repository: AssistantRepository,
    item: EditableItem,
    onError: (String?) -> Unit,
    onClose: () -> Unit
) {
    try {
        // The check passes when either field has text, so only an all-blank form is rejected.
        require(values.any { it.isNotBlank() }) { "Write a title or note." }
        repository.updateNote(
            (item as EditableItem.Note).note.copy(
                title = values[0].trim(),
                content = values[1].trim(),
                updatedAtMillis = System.currentTimeMillis()
            )
        )
    } catch (e: Exception) {
        onError(e.message ?: "Could not update note.")
    }
    onClose()
}
