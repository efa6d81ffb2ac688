/*
 * Reminder alarms: a reminder the assistant's tool creates is armed, its delivery posts the
 * notification, Snooze and Done act on it, a daily one moves to its next day, a reboot re-arms the
 * enabled ones (a missed daily one at its next day), and nothing is posted without the notification
 * permission.
 */
package digital.vmstudio.myassistant

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import digital.vmstudio.myassistant.data.remote.AssistantToolExecutor
import digital.vmstudio.myassistant.domain.model.AssistantReminder
import digital.vmstudio.myassistant.reminders.ReminderRescheduleReceiver
import digital.vmstudio.myassistant.reminders.ReminderScheduler
import java.time.OffsetDateTime
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * This class has no compose rule: the tests call the tool executor, the scheduler, alarm
 * PendingIntents and the boot broadcast directly, then read the shadow alarm and notification
 * managers.
 */
@RunWith(RobolectricTestRunner::class)
class ReminderAlarmTest {
    @get:Rule
    val standIns = StandInsRule()

    private val app get() = standIns.app
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * As with alarms, this getter reads the shadow's current notifications at each call.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Runs the main looper until the check holds; receivers finish their work on Dispatchers.IO. */
    private fun eventually(check: () -> Boolean) {
        // The 15-second deadline runs on the wall clock, because the work being waited for runs on
        // other threads.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Idling the main looper delivers queued broadcasts and posts before each check.
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            assertTrue("condition not met in time", System.currentTimeMillis() < end)
            // The short sleep gives the IO work time to finish before the next pass.
            Thread.sleep(20)
        }
    }

    /**
     * Builds a reminder titled "R <id>" with the description "about <id>" and stamps of 1. It
     * stores the reminder before returning it, so receivers can look it up by id.
     */
    private fun reminder(id: String, at: Long, rule: String? = null, enabled: Boolean = true) =
        AssistantReminder(id, "R $id", "about $id", at, rule, enabled, 1L, 1L)
            .also { runBlocking { app.assistantRepository.addReminder(it) } }

    @Test
    fun toolReminderRingsSnoozesAndFinishes() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val at = OffsetDateTime.now().plusHours(1).withNano(0)
        // The executor is given a scheduler here, so the reminder is also armed. Its reply then
        // reads "saved and scheduled", unlike the plain "saved" an executor without one returns.
        val executor = AssistantToolExecutor(app.assistantRepository, reminderScheduler = ReminderScheduler(app))
        val result = runBlocking {
            executor.execute("create_reminder", """{"title":"Pay rent","local_datetime":"$at","details":"flat 4"}""")
        }
        assertEquals("Reminder saved and scheduled.", JSONObject(result).getString("message"))
        val alarm = alarms.single()
        assertEquals(at.toInstant().toEpochMilli(), alarm.triggerAtMs)
        // The one alarm fires at the requested instant and carries the deliver action.
        assertEquals(ReminderScheduler.ACTION_DELIVER, shadowOf(alarm.operation).savedIntent.action)

        // Sending the PendingIntent by hand stands in for the alarm going off.
        alarm.operation!!.send()
        eventually { notifications.size == 1 }
        val posted = notifications.single()
        assertEquals("Pay rent", posted.extras.getString(Notification.EXTRA_TITLE))
        // The tool's details argument becomes the notification's text.
        assertEquals("flat 4", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Snooze (+10m)", "Done"), posted.actions.map { it.title.toString() })

        posted.actions[0].actionIntent.send()
        eventually { notifications.isEmpty() }
        val snoozed = alarms.single()
        // Snooze clears the notification and arms one alarm ten minutes out. The range allows up
        // to 10 s for the time that passed before this check.
        assertTrue(snoozed.triggerAtMs - System.currentTimeMillis() in 590_000L..600_000L)
        // The snoozed delivery's title gets a " (Snoozed)" suffix.
        assertEquals("Pay rent (Snoozed)", shadowOf(snoozed.operation).savedIntent.getStringExtra(ReminderScheduler.EXTRA_TITLE))

        snoozed.operation!!.send()
        eventually { notifications.size == 1 }
        // The second action, Done, clears the notification.
        notifications.single().actions[1].actionIntent.send()
        eventually { notifications.isEmpty() }
    }

    @Test
    fun dailyReminderMovesToItsNextDay() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val due = System.currentTimeMillis() - 60_000
        val daily = reminder("d", due, "DAILY")
        // A zero-minute snooze arms a DAILY delivery straight away for a reminder that was due a
        // minute ago.
        ReminderScheduler(app).snooze(daily.id, daily.title, daily.description, "DAILY", minutes = 0)
        alarms.single().operation!!.send()
        // Delivering a DAILY reminder moves its stored time exactly one day (86,400,000 ms) past
        // its old time, not past the moment of delivery.
        eventually { runBlocking { app.assistantRepository.getReminder("d") }?.scheduledAtMillis == due + 86_400_000 }
        eventually { alarms.map { it.triggerAtMs } == listOf(due + 86_400_000) }
    }

    @Test
    fun bootReArmsEnabledRemindersOnly() {
        val later = System.currentTimeMillis() + 3_600_000
        reminder("on", later)
        reminder("off", later + 1, enabled = false)
        // A daily reminder whose time passed while the device was off moves to its next day.
        val missed = System.currentTimeMillis() - 60_000
        reminder("daily", missed, "DAILY")
        // The boot broadcast goes to the receiver by explicit component, as the system would send
        // it after a restart.
        app.sendBroadcast(Intent(app, ReminderRescheduleReceiver::class.java).setAction(Intent.ACTION_BOOT_COMPLETED))
        eventually { alarms.size == 2 }
        // Two alarms: the enabled future reminder at its own time, and the missed daily one a day
        // past its stored time. The disabled reminder gets none.
        assertEquals(setOf(later, missed + 86_400_000), alarms.map { it.triggerAtMs }.toSet())
        assertEquals(missed + 86_400_000, runBlocking { app.assistantRepository.getReminder("daily") }?.scheduledAtMillis)
    }

    @Test
    fun nothingIsPostedWithoutPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val r = reminder("p", System.currentTimeMillis() + 60_000)
        ReminderScheduler(app).schedule(r)
        // With the permission denied, the delivery runs but posts nothing.
        alarms.single().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.isEmpty())
    }
}
