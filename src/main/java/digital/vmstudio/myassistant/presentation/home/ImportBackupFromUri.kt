/*
 * Imports a backup from a content URI through the restore manager and reports the counts it added
 * in the status state, or the failure in the error state.
 */
package digital.vmstudio.myassistant.presentation.home

@Suppress("TooGenericExceptionCaught")
internal suspend fun importBackupFromUri(
    context: android.content.Context,
    uri: android.net.Uri,
    restore: digital.vmstudio.myassistant.data.backup.BackupRestoreManager,
    status: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String>
) {
    try {
        val result = context.contentResolver.openInputStream(uri)?.use { input -> restore.importBackup(input) }
            ?: throw IllegalStateException("The file could not be opened.")
        status.value = "Imported ${result.tasks} tasks, ${result.transactions} transactions, " +
            "${result.reminders} reminders and ${result.notes} notes."
    } catch (e: Exception) {
        error.value = "Import failed: ${e.message}"
    }
}
