/*
 * Exports a backup to a content URI through the restore manager and reports the outcome in the
 * status or error state.
 */
package digital.vmstudio.myassistant.presentation.home

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import digital.vmstudio.myassistant.data.backup.BackupRestoreManager

@Suppress("TooGenericExceptionCaught")
internal suspend fun exportBackupToUri(
    context: Context,
    uri: Uri,
    restore: BackupRestoreManager,
    status: MutableState<String>,
    error: MutableState<String>
) {
    // use closes the stream once exportBackup returns or throws.
    try {
        // A missing output stream is not treated as a failure.
        context.contentResolver.openOutputStream(uri)?.use { os -> restore.exportBackup(os) }
        status.value = "Backup exported successfully!"
    } catch (e: Exception) {
        error.value = "Export failed: ${e.message}"
    }
}
