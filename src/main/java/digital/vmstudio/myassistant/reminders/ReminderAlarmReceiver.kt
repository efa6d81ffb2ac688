/*
 * Handles reminder broadcasts. A deliver action posts a high-priority notification, and that
 * notification's Snooze and Done buttons send broadcasts back to this same receiver. All three
 * paths use one notification id, the hash of the reminder id, so snooze and dismiss cancel exactly
 * what delivery posted. Title, description and recurrence travel as intent extras from delivery
 * into the snooze intent and on to ReminderScheduler. For recurring reminders, delivery also loads
 * the stored reminder on a background coroutine, moves its time forward, saves it and schedules
 * the next alarm.
 */
package digital.vmstudio.myassistant.reminders

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import digital.vmstudio.myassistant.AssistantApplication
import digital.vmstudio.myassistant.MainActivity
import digital.vmstudio.myassistant.reminders.ReminderScheduler.Companion.ACTION_DELIVER
import digital.vmstudio.myassistant.reminders.ReminderScheduler.Companion.ACTION_DISMISS
import digital.vmstudio.myassistant.reminders.ReminderScheduler.Companion.ACTION_SNOOZE
import digital.vmstudio.myassistant.reminders.ReminderScheduler.Companion.EXTRA_DESCRIPTION
import digital.vmstudio.myassistant.reminders.ReminderScheduler.Companion.EXTRA_ID
import digital.vmstudio.myassistant.reminders.ReminderScheduler.Companion.EXTRA_RECURRENCE
import digital.vmstudio.myassistant.reminders.ReminderScheduler.Companion.EXTRA_TITLE
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ReminderAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Every action needs the reminder id, so an intent without it is dropped.
        val reminderId = intent.getStringExtra(EXTRA_ID) ?: return
        when (intent.action) {
            ACTION_SNOOZE -> {
                // Dismiss current notification and reschedule +10 minutes
                NotificationManagerCompat.from(context).cancel(reminderId.hashCode())
                // Snooze applies the same defaults as delivery, so a blank or missing title
                // becomes "Your reminder" in the rescheduled alarm, and recurrence stays null when
                // it is absent.
                val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "Your reminder" }
                val description = intent.getStringExtra(EXTRA_DESCRIPTION).orEmpty()
                val recurrence = intent.getStringExtra(EXTRA_RECURRENCE)
                // The delay is fixed at 10 minutes to match the "Snooze (+10m)" button label.
                ReminderScheduler(context).snooze(
                    reminderId = reminderId,
                    title = title,
                    description = description,
                    recurrence = recurrence,
                    minutes = 10L
                )
            }
            ACTION_DELIVER -> {
                deliverReminder(context, intent, reminderId)
            }
            ACTION_DISMISS -> {
                // Cancels with the same id that notify used, and an id with no notification
                // showing is a no-op.
                NotificationManagerCompat.from(context).cancel(reminderId.hashCode())
            }
            else -> {}
        }
    }

    private fun deliverReminder(context: Context, intent: Intent, reminderId: String) {
        // On Android 13 and later without POST_NOTIFICATIONS, this returns before posting, so the
        // recurrence step below is also skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "Your reminder" }
        val description = intent.getStringExtra(EXTRA_DESCRIPTION).orEmpty()
        val recurrence = intent.getStringExtra(EXTRA_RECURRENCE)

        // The reminder's hash as the request code gives each reminder its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
        val openAppIntent = PendingIntent.getActivity(
            context,
            reminderId.hashCode(),
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Snooze action
        val snoozeIntent = Intent(context, ReminderAlarmReceiver::class.java).apply {
            action = ACTION_SNOOZE
            putExtra(EXTRA_ID, reminderId)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_DESCRIPTION, description)
            recurrence?.let { putExtra(EXTRA_RECURRENCE, it) }
        }
        // The "snooze_" and "dismiss_" prefixes keep these request codes apart from each other and
        // from the content intent. PendingIntent matching ignores extras, so two reminders sharing
        // a request code and action would overwrite each other's extras.
        val snoozePending = PendingIntent.getBroadcast(
            context,
            "snooze_${reminderId}".hashCode(),
            snoozeIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Dismiss action
        val dismissIntent = Intent(context, ReminderAlarmReceiver::class.java).apply {
            action = ACTION_DISMISS
            putExtra(EXTRA_ID, reminderId)
        }
        val dismissPending = PendingIntent.getBroadcast(
            context,
            "dismiss_${reminderId}".hashCode(),
            dismissIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(description.ifBlank { "It's time." })
            .setStyle(NotificationCompat.BigTextStyle().bigText(description.ifBlank { "It's time." }))
            .setContentIntent(openAppIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(android.R.drawable.ic_popup_sync, "Snooze (+10m)", snoozePending)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Done", dismissPending)
            .build()

        // A failure from notify is swallowed so that recurring reminders are still rescheduled.
        runCatching {
            NotificationManagerCompat.from(context).notify(reminderId.hashCode(), notification)
        }

        // Reschedule recurring reminders
        if (!recurrence.isNullOrBlank()) {
            // goAsync keeps the broadcast alive after onReceive returns. The finally block must
            // call finish on every path, including the early returns, or the broadcast is never
            // completed.
            val pendingResult = goAsync()
            val app = context.applicationContext as AssistantApplication
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                try {
                    val reminder = app.assistantRepository.getReminder(reminderId) ?: return@launch
                    // A deleted or disabled reminder ends the recurring chain here.
                    if (!reminder.isEnabled) return@launch
                    // The next time is computed from the stored scheduledAtMillis rather than from
                    // now, using the recurrence string carried in the intent.
                    val nextAt = ReminderScheduler.calculateNextOccurrence(
                        reminder.scheduledAtMillis, recurrence
                    )
                    val updated = reminder.copy(scheduledAtMillis = nextAt, updatedAtMillis = System.currentTimeMillis())
                    app.assistantRepository.updateReminder(updated)
                    ReminderScheduler(context).schedule(updated)
                } finally {
                    pendingResult.finish()
                }
            }
        }
    }

    companion object {
        const val CHANNEL_ID = "personal_reminders"
        const val CHANNEL_NAME = "Personal reminders"

        /**
         * NotificationChannel requires API 26, and the channel must exist before notifications on
         * CHANNEL_ID can appear. Re-creating it with the same id keeps any settings the user has
         * changed.
         */
        fun createChannel(context: Context) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for reminders you create in X-Assistant."
            }
            context.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(channel)
        }
    }
}
