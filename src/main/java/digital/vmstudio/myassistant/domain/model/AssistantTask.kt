/*
 * Holds a task that defaults to status OPEN, priority NORMAL, empty details and no due time.
 */
package digital.vmstudio.myassistant.domain.model

data class AssistantTask(
  val id: String,
  val title: String,
  val details: String = "",
  val status: String = "OPEN",
  val priority: String = "NORMAL",
  val dueAtMillis: Long? = null,
  val createdAtMillis: Long,
  val updatedAtMillis: Long,
)
