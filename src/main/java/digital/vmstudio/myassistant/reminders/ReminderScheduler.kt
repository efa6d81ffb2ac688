/*
 * Schedules, snoozes and cancels reminder alarms through AlarmManager, with each alarm being a
 * broadcast to ReminderAlarmReceiver that carries the reminder's id, title, description and
 * optional recurrence rule. All three operations build their PendingIntent through one private
 * helper, so a reminder id always maps to the same intent identity, and a later schedule, snooze
 * or cancel for that id acts on the earlier alarm. The companion object holds the action and extra
 * keys that both sides of the broadcast use, and computes the next future time of a recurring
 * reminder.
 */
package digital.vmstudio.myassistant.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.content.ContextCompat

import digital.vmstudio.myassistant.domain.model.AssistantReminder

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

class ReminderScheduler(context: Context) {

    /**
     * The application context is kept rather than the caller's, so a long-lived scheduler does not
     * hold on to an Activity.
     */
    private val appContext = context.applicationContext

    private val alarmManager: AlarmManager =
        appContext.getSystemService(AlarmManager::class.java)

    fun notificationsAllowed(): Boolean {
        // Before API 33 there is no runtime notification permission, so older devices always
        // report true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
    }

    fun schedule(reminder: AssistantReminder) {
        // Using <= means a reminder due exactly now is cancelled rather than scheduled, and a
        // disabled reminder loses any alarm set for it earlier.
        if (!reminder.isEnabled || reminder.scheduledAtMillis <= System.currentTimeMillis()) {
            // Cancel if disabled or scheduled in the past
            cancel(reminder.id)
            return
        }

        val pendingIntent = pendingIntent(
            reminderId = reminder.id,
            title = reminder.title,
            description = reminder.description,
            recurrenceRule = reminder.recurrenceRule
        )

        // setAndAllowWhileIdle lets the alarm fire during Doze and wake the device, though the
        // system may deliver it somewhat later than the requested time.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            reminder.scheduledAtMillis,
            pendingIntent
        )
    }

    fun snooze(reminderId: String, title: String, description: String, recurrence: String?, minutes: Long = 10) {
        // Minutes become milliseconds here, so the default of 10 gives 10 * 60 * 1000 = 600,000 ms
        // from now.
        val triggerMillis = System.currentTimeMillis() + (minutes * 60 * 1000)
        // Reusing the reminder's id gives the same intent identity as schedule, so a snooze
        // replaces any alarm still pending for that reminder instead of adding a second one.
        val pendingIntent = pendingIntent(
            reminderId = reminderId,
            title = "$title (Snoozed)",
            description = description,
            recurrenceRule = recurrence
        )

        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerMillis,
            pendingIntent
        )
    }

    fun cancel(reminderId: String) {
        // PendingIntent matching ignores extras, so the blank title and description still find the
        // alarm set by schedule or snooze for this id.
        alarmManager.cancel(
            pendingIntent(reminderId, title = "", description = "", recurrenceRule = null)
        )
    }

    private fun pendingIntent(
        reminderId: String,
        title: String,
        description: String,
        recurrenceRule: String?
    ): PendingIntent {
        val intent = Intent(appContext, ReminderAlarmReceiver::class.java).apply {
            action = ACTION_DELIVER
            // A per-id data URI makes the intents of different reminders compare as different, so
            // their alarms do not overwrite each other.
            data = reminderId.toReminderUri()
            putExtra(EXTRA_ID, reminderId)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_DESCRIPTION, description)
            // The recurrence extra is left out entirely when there is no rule, so a receiver sees
            // it as absent rather than empty.
            if (recurrenceRule != null) {
                putExtra(EXTRA_RECURRENCE, recurrenceRule)
            }
        }

        // FLAG_UPDATE_CURRENT swaps the new extras into an existing matching PendingIntent, so a
        // rescheduled reminder delivers its latest title and description.
        return PendingIntent.getBroadcast(
            appContext,
            reminderId.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun String.toReminderUri(): Uri = Uri.parse("myassistant://reminder/$this")

    companion object {
        const val ACTION_DELIVER = "digital.vmstudio.myassistant.action.DELIVER_REMINDER"
        const val ACTION_DISMISS = "digital.vmstudio.myassistant.action.DISMISS_REMINDER"
        const val ACTION_SNOOZE = "digital.vmstudio.myassistant.action.SNOOZE_REMINDER"
        const val EXTRA_ID = "reminder_id"
        const val EXTRA_TITLE = "reminder_title"
        const val EXTRA_DESCRIPTION = "reminder_description"
        const val EXTRA_RECURRENCE = "reminder_recurrence"

        // Returns the first occurrence strictly after now, counted in whole steps from
        // scheduledAtMillis; the device's current time zone is used, so a daily reminder keeps its
        // local clock time across daylight-saving changes.
        fun calculateNextOccurrence(scheduledAtMillis: Long, recurrenceRule: String): Long {
            val zoneId = ZoneId.systemDefault()
            var nextTime = Instant.ofEpochMilli(scheduledAtMillis).atZone(zoneId)
            val now = ZonedDateTime.now(zoneId)

            // Rules are matched case-insensitively, and any unknown rule steps by one day like
            // DAILY.
            val advance = when (recurrenceRule.uppercase()) {
                "DAILY" -> { time: ZonedDateTime -> time.plusDays(1) }
                "WEEKLY" -> { time: ZonedDateTime -> time.plusWeeks(1) }
                "MONTHLY" -> { time: ZonedDateTime -> time.plusMonths(1) }
                else -> { time: ZonedDateTime -> time.plusDays(1) }
            }

            // Keep advancing until the date is in the future
            while (!nextTime.isAfter(now)) {
                // For example, a DAILY reminder set for 08:00 three days ago, checked at 12:00
                // today, steps four times to 08:00 tomorrow; a time equal to now is also advanced.
                nextTime = advance(nextTime)
            }
            return nextTime.toInstant().toEpochMilli()
        }
    }
}
