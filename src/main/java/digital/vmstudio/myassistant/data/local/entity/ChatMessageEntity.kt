/*
 * Immutable record of one chat message: its id, role, text and creation time.
 */
package digital.vmstudio.myassistant.data.local.entity

data class ChatMessageEntity(
    val messageId: String,
    val role: String,
    val content: String,
    val createdAtMillis: Long,
)
