/*
 * How many records of each type one backup import added, in the order importBackup counts them.
 */
package digital.vmstudio.myassistant.data.backup

data class BackupImportResult(
    val tasks: Int,
    val transactions: Int,
    val reminders: Int,
    val notes: Int,
)
