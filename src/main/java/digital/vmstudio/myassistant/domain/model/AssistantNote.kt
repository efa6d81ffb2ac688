/*
 * Holds a note's title and text, unpinned by default, with creation and update times.
 */
package digital.vmstudio.myassistant.domain.model

data class AssistantNote(
  val id: String,
  val title: String,
  val content: String,
  val isPinned: Boolean = false,
  val createdAtMillis: Long,
  val updatedAtMillis: Long,
)
