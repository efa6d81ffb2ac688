/*
 * Immutable record of a titled note; new notes default to unpinned and keep creation and update
 * times.
 */
package digital.vmstudio.myassistant.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notes")
data class NoteEntity(
    @PrimaryKey val noteId: String,
    val title: String,
    val content: String,
    val isPinned: Boolean = false,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
