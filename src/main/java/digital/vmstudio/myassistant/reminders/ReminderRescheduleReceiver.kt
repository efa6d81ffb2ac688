/*
 * Re-registers every enabled reminder with ReminderScheduler after boot, a clock or time-zone
 * change, or an app update, moving a recurring one that is past due to its next occurrence, and
 * ignores any other broadcast. The work runs on an IO coroutine under goAsync, and finish is called
 * in finally so the broadcast completes even if reading or scheduling fails.
 */
package digital.vmstudio.myassistant.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import digital.vmstudio.myassistant.AssistantApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ReminderRescheduleReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action !in listOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_MY_PACKAGE_REPLACED
            )) return

        val pendingResult = goAsync()
        val app = context.applicationContext as AssistantApplication
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val scheduler = ReminderScheduler(context)
                // first() takes one snapshot of the enabled list instead of collecting later
                // updates.
                val enabledReminders = app.assistantRepository.observeEnabledReminders().first()
                enabledReminders.forEach { reminder ->
                    // A recurring reminder whose time passed while the device was off moves to its
                    // next occurrence, as ReminderAlarmReceiver does after it rings.
                    val rule = reminder.recurrenceRule
                    val now = System.currentTimeMillis()
                    val next = if (rule.isNullOrBlank() || reminder.scheduledAtMillis > now) {
                        reminder
                    } else {
                        val nextAt = ReminderScheduler.calculateNextOccurrence(
                            reminder.scheduledAtMillis, rule
                        )
                        reminder.copy(scheduledAtMillis = nextAt, updatedAtMillis = now)
                            .also { app.assistantRepository.updateReminder(it) }
                    }
                    scheduler.schedule(next)
                }
            } finally {
                pendingResult.finish()
            }
        }
    }
}
