/*
 * Immutable task record; by default its status is OPEN, priority NORMAL, details empty and no due
 * time is set.
 */
package digital.vmstudio.myassistant.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tasks")
data class TaskEntity(
    @PrimaryKey val taskId: String,
    val title: String,
    val details: String = "",
    val status: String = "OPEN",
    val priority: String = "NORMAL",
    val dueAtMillis: Long? = null,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
