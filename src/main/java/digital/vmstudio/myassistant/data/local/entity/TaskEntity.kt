/*
 * Immutable task record; by default its status is OPEN, priority NORMAL, details empty and no due
 * time is set.
 */
package digital.vmstudio.myassistant.data.local.entity

data class TaskEntity(
    val taskId: String,
    val title: String,
    val details: String = "",
    val status: String = "OPEN",
    val priority: String = "NORMAL",
    val dueAtMillis: Long? = null,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
