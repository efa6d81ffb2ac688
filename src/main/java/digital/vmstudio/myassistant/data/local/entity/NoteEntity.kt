/*
 * Immutable record of a titled note; new notes default to unpinned and keep creation and update
 * times.
 */
package digital.vmstudio.myassistant.data.local.entity

data class NoteEntity(
    val noteId: String,
    val title: String,
    val content: String,
    val isPinned: Boolean = false,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
