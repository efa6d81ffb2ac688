/*
 * Holds one chat message with its role, text and creation time in milliseconds.
 */
package digital.vmstudio.myassistant.domain.model

data class AssistantChatMessage(
  val id: String,
  val role: String,
  val content: String,
  val createdAtMillis: Long,
)
