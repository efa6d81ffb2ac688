/*
 * The app's start: builds the Room database once and exposes the repository over it, which the
 * activities and both reminder receivers read, and creates the reminders' notification channel.
 */
package digital.vmstudio.myassistant

import android.app.Application
import digital.vmstudio.myassistant.data.local.AppDatabase
import digital.vmstudio.myassistant.data.repository.RoomAssistantRepository
import digital.vmstudio.myassistant.domain.repository.AssistantRepository
import digital.vmstudio.myassistant.reminders.ReminderAlarmReceiver

class AssistantApplication : Application() {
    val database: AppDatabase by lazy { AppDatabase.build(this) }

    val assistantRepository: AssistantRepository by lazy { RoomAssistantRepository(database) }

    override fun onCreate() {
        super.onCreate()
        ReminderAlarmReceiver.createChannel(this)
    }
}
