/*
 * Validates and builds a new note from user text, stamps it with the injected clock and id source,
 * saves it through the repository and returns that same object.
 */
package digital.vmstudio.myassistant.domain.usecase

import digital.vmstudio.myassistant.domain.model.AssistantNote
import digital.vmstudio.myassistant.domain.repository.AssistantRepository
import java.util.UUID

class CreateNoteUseCase(
    private val repository: AssistantRepository,
    private val now: () -> Long = System::currentTimeMillis,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    suspend operator fun invoke(
        title: String,
        content: String,
        isPinned: Boolean = false,
    ): AssistantNote {
        val normalizedTitle = title.trim()
        val normalizedContent = content.trim()
        // Either field may be blank, but not both: title "  " with content "milk" passes, while
        // two blank fields throw IllegalArgumentException before anything is saved.
        require(normalizedTitle.isNotEmpty() || normalizedContent.isNotEmpty()) {
            "A note needs a title or some content."
        }
        // A single clock read feeds both timestamps, so a new note's createdAtMillis equals its
        // updatedAtMillis.
        val timestamp = now()
        val note = AssistantNote(
            id = newId(),
            title = normalizedTitle,
            content = normalizedContent,
            isPinned = isPinned,
            createdAtMillis = timestamp,
            updatedAtMillis = timestamp,
        )
        repository.addNote(note)
        return note
    }
}
