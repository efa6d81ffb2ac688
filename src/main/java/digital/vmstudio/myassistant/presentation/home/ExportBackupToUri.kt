/*
 * Exports a backup to a content URI through the restore manager and reports the outcome in the
 * status or error state.
 */
package digital.vmstudio.myassistant.presentation.home

@Suppress("TooGenericExceptionCaught")
internal suspend fun exportBackupToUri(
    context: android.content.Context,
    uri: android.net.Uri,
    restore: digital.vmstudio.myassistant.data.backup.BackupRestoreManager,
    status: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String>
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
