/*
 * Holds a reminder due at a millisecond time, enabled by default, with an empty description and a
 * null recurrenceRule unless given.
 */
package digital.vmstudio.myassistant.domain.model

data class AssistantReminder(
  val id: String,
  val title: String,
  val description: String = "",
  val scheduledAtMillis: Long,
  val recurrenceRule: String? = null,
  val isEnabled: Boolean = true,
  val createdAtMillis: Long,
  val updatedAtMillis: Long,
)
