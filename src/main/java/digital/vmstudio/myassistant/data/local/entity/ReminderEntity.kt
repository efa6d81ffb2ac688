/*
 * Immutable record of a scheduled reminder; new instances default to enabled, an empty description
 * and no recurrence rule.
 */
package digital.vmstudio.myassistant.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "reminders")
data class ReminderEntity(
    @PrimaryKey val reminderId: String,
    val title: String,
    val description: String = "",
    val scheduledAtMillis: Long,
    val recurrenceRule: String? = null,
    val isEnabled: Boolean = true,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
