/*
 * The launcher activity: creates the app's parts once from AssistantApplication's repository and
 * shows the home screen. On Android 13 and later it asks for the notification permission that
 * reminders need, when it is not granted yet; when the voice companion is switched on, it starts
 * the companion's service again.
 */
package digital.vmstudio.myassistant

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.lifecycleScope
import digital.vmstudio.myassistant.data.auth.AuthManager
import digital.vmstudio.myassistant.data.backup.BackupRestoreManager
import digital.vmstudio.myassistant.domain.usecase.ObserveFinanceSummaryUseCase
import digital.vmstudio.myassistant.presentation.assistant.ChatSession
import digital.vmstudio.myassistant.presentation.home.HomeScreen
import digital.vmstudio.myassistant.reminders.ReminderScheduler
import digital.vmstudio.myassistant.service.VoiceCompanionService
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var session: ChatSession

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        val repository = (application as AssistantApplication).assistantRepository
        val scheduler = ReminderScheduler(this)
        session = ChatSession(this, repository, scheduler)
        if (session.keyStore.isVoiceCompanionEnabled()) VoiceCompanionService.startService(this)
        lifecycleScope.launch { session.restoreStoredMessages() }
        val restore = BackupRestoreManager(repository)
        val authManager = AuthManager(this)
        val financeSummary = ObserveFinanceSummaryUseCase(repository)
        setContent {
            MaterialTheme {
                HomeScreen(repository, scheduler, restore, authManager, session, financeSummary)
            }
        }
    }

    override fun onDestroy() {
        session.textToSpeech.shutdown()
        super.onDestroy()
    }
}
