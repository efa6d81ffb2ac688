/*
 * Immutable record of one chat message: its id, role, text and creation time.
 */
package digital.vmstudio.myassistant.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat_messages")
data class ChatMessageEntity(
    @PrimaryKey val messageId: String,
    val role: String,
    val content: String,
    val createdAtMillis: Long,
)
