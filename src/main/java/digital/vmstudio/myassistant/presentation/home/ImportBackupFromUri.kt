/*
 * Imports a backup from a content URI through the restore manager and reports the counts it added
 * in the status state, or the failure in the error state.
 */
package digital.vmstudio.myassistant.presentation.home

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import digital.vmstudio.myassistant.data.backup.BackupRestoreManager

@Suppress("TooGenericExceptionCaught")
internal suspend fun importBackupFromUri(
    context: Context,
    uri: Uri,
    restore: BackupRestoreManager,
    status: MutableState<String>,
    error: MutableState<String>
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
