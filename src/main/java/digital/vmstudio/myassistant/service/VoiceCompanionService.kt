/*
 * Runs a foreground service that keeps an active MediaSession claiming to be playing, so the
 * system routes headset and earbud button presses to it. A play, play-pause or headset-hook press
 * opens LockScreenVoiceActivity, both by a direct activity start and through a full-screen
 * notification. onCreate makes the notification channels and the session before onStartCommand
 * promotes the service to the foreground on the low-importance one, and onDestroy releases the
 * session. The companion's start and stop helpers are the only entry points shown.
 */
package digital.vmstudio.myassistant.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.IBinder
import android.view.KeyEvent

import androidx.core.app.NotificationCompat

import digital.vmstudio.myassistant.presentation.voice.LockScreenVoiceActivity

/**
 * Foreground Service that maintains a persistent Media Session to capture
 * Bluetooth earbud hardware button clicks (e.g. KEYCODE_HEADSETHOOK) and
 * launches the voice assistant when one is pressed.
 */
class VoiceCompanionService : Service() {

    /**
     * The session is set in onCreate and released in onDestroy, and stays null until onCreate has
     * run.
     */
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before onStartCommand posts the foreground notification on it.
        createNotificationChannel()
        setupMediaSession()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = buildForegroundNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the foreground type is passed explicitly, here media playback, which
            // matches the media session the service keeps.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // START_STICKY asks the system to recreate the service after killing it, possibly with a
        // null intent, which this method does not read.
        return START_STICKY
    }

    /**
     * The service is only started, never bound, so binding yields no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun setupMediaSession() {
        mediaSession = MediaSession(this, "XAssistantVoiceSession").apply {
            // These flags ask for media button and transport control events to be delivered to
            // this session's callback.
            setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
            
            setCallback(object : MediaSession.Callback() {
                override fun onMediaButtonEvent(intent: Intent): Boolean {
                    val keyEvent = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    // Only the key-down half of a press is handled, so one press (down then up)
                    // launches the assistant once.
                    if (keyEvent != null && keyEvent.action == KeyEvent.ACTION_DOWN) {
                        when (keyEvent.keyCode) {
                            KeyEvent.KEYCODE_HEADSETHOOK,
                            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                                launchVoiceAssistant()
                                return true
                            }
                        }
                    }
                    // Other keys and key-up events go to the default handling, which can in turn
                    // call onPlay.
                    return super.onMediaButtonEvent(intent)
                }

                override fun onPlay() {
                    // Reached through default key handling or a play command from another media
                    // controller, and opens the assistant the same way as a button press.
                    launchVoiceAssistant()
                }
            })

            // Reporting STATE_PLAYING with play, pause and play-pause actions makes the system
            // treat this as the current playback session and send it button presses, even though
            // nothing is played.
            val state = PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY or 
                    PlaybackState.ACTION_PLAY_PAUSE or 
                    PlaybackState.ACTION_PAUSE
                )
                .setState(PlaybackState.STATE_PLAYING, 0L, 1.0f)
                .build()
            
            setPlaybackState(state)
            // The session receives media buttons only once it is active.
            isActive = true
        }
    }

    private fun launchVoiceAssistant() {
        val voiceIntent = Intent(this, LockScreenVoiceActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a Service context; CLEAR_TOP with
            // SINGLE_TOP brings back an existing instance instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or 
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or 
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // Attempt to start the activity directly
        try {
            // A direct start from the background can be refused; any exception is swallowed and
            // the notification below is posted regardless.
            startActivity(voiceIntent)
        } catch (e: Exception) {
        }

        // Also post a high-priority full screen intent notification in case the direct start did not work
        val fullScreenPendingIntent = PendingIntent.getActivity(
            this, 
            1001, 
            voiceIntent, 
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The full-screen intent, with maximum priority, the alarm category and a high-importance
        // channel, lets the system open the voice activity over the lock screen; request code 1001
        // keeps it apart from the foreground notification's PendingIntent, which uses 0.
        val wakeNotification = NotificationCompat.Builder(this, WAKE_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("X-Assistant Summoned")
            .setContentText("Earbud trigger active")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setAutoCancel(true)
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        // A fixed id means repeated presses replace one notification instead of piling up several.
        notificationManager.notify(WAKE_NOTIFICATION_ID, wakeNotification)
    }

    private fun buildForegroundNotification(): Notification {
        val voiceIntent = Intent(this, LockScreenVoiceActivity::class.java)
        // Tapping the persistent notification opens the voice activity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, voiceIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Ongoing so it cannot be swiped away while the service runs, and public so its full text
        // shows on the lock screen.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("X-Assistant Voice Companion")
            .setContentText("Earbud & lock-screen voice link active")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Voice Companion Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps voice assistant responsive to earbud and lock-screen triggers"
            // A background status notification gets no launcher badge.
            setShowBadge(false)
        }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
        // The system launches a full-screen intent only from a high-importance channel.
        notificationManager.createNotificationChannel(
            NotificationChannel(WAKE_CHANNEL_ID, "Voice assistant summons", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    override fun onDestroy() {
        // Releasing the session stops it from capturing media buttons once the service ends.
        mediaSession?.release()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_ID = "voice_companion_channel"
        const val WAKE_CHANNEL_ID = "voice_companion_wake_channel"
        const val NOTIFICATION_ID = 2001
        const val WAKE_NOTIFICATION_ID = 2002

        fun startService(context: Context) {
            val intent = Intent(context, VoiceCompanionService::class.java)
            // startForegroundService obliges the service to call startForeground shortly after it
            // starts, which onStartCommand does on every start.
            context.startForegroundService(intent)
        }

        fun stopService(context: Context) {
            val intent = Intent(context, VoiceCompanionService::class.java)
            // Stopping the service runs onDestroy, which releases the media session.
            context.stopService(intent)
        }
    }
}
