/*
 * The voice companion: its switch starts and stops the service, the service's media session opens
 * the lock-screen voice assistant on a headset press, and there a recognized phrase is sent as a
 * prompt, answered, shown and spoken, while a cancelled recognition sends nothing.
 */
package digital.vmstudio.myassistant

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.media.session.MediaSession
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import digital.vmstudio.myassistant.data.local.secure.ApiKeyStore
import digital.vmstudio.myassistant.presentation.voice.LockScreenVoiceActivity
import digital.vmstudio.myassistant.service.VoiceCompanionService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/**
 * An empty compose rule is used because each test launches its own activity through
 * ActivityScenario.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val standIns = StandInsRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIns).around(compose)

    private val app get() = standIns.app

    @Test
    fun switchStartsServiceAndHeadsetOpensAssistant() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.click("AI")
            compose.click("Settings")
            // The first flip must start the companion service and the second must stop it, each
            // checked in the shadow's queue of service intents.
            compose.toggle("Voice companion")
            assertEquals(VoiceCompanionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            compose.toggle("Voice companion")
            assertEquals(VoiceCompanionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        }
        // The service is built and started directly, outside the activity, so its foreground
        // notification and media session can be inspected.
        val service = Robolectric.buildService(VoiceCompanionService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("X-Assistant Voice Companion", notification.extras.getString("android.title"))
        // The system hands media buttons to the session's callback; Robolectric has no such router.
        val session = ReflectionHelpers.getField<MediaSession>(service, "mediaSession")
        // The session's inner object holds the callback the service registered, so it takes two
        // field reads to reach it.
        val callback = ReflectionHelpers.getField<MediaSession.Callback>(ReflectionHelpers.getField(session, "mCallback"), "mCallback")
        val press = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)
        // A single headset-hook key-down is enough to start the lock-screen voice activity.
        callback.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, press))
        assertEquals(LockScreenVoiceActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Where that start is refused, the full-screen notification opens it, which needs a high-importance channel.
        val notifications = service.getSystemService(NotificationManager::class.java)
        val wake = shadowOf(notifications).getNotification(VoiceCompanionService.WAKE_NOTIFICATION_ID)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel(wake.channelId).importance)
    }

    @Test
    fun recognizedWordsAreAnsweredAndSpoken() {
        // A key is saved so the recognized phrase is actually sent as a prompt.
        ApiKeyStore(app).save("key")
        ActivityScenario.launch(LockScreenVoiceActivity::class.java).use { scenario ->
            val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
            // Text-to-speech reports success by hand, on the activity's thread, so the activity
            // can speak.
            scenario.onActivity { shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS) }
            // Takes the activity's pending speech-recognition request and answers it with the
            // given result code and, if words is not null, a one-item results list.
            fun answer(code: Int, words: String?) = scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
                val data = Intent().apply { words?.let { putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(it)) } }
                shadowOf(activity).receiveResult(request.intent, code, data)
            }
            answer(Activity.RESULT_OK, "what is on today")
            // The screen shows "You said:" without the ** marks, as the waited-for text shows.
            compose.waitForText("You said: what is on today")
            // The reply shows before it is stored and spoken.
            compose.waitUntil(15_000) { shadowOf(tts).lastSpokenText != null }
            // The spoken string is the raw reply with its ** marks.
            assertEquals("**You said:** what is on today", shadowOf(tts).lastSpokenText)
            val stored = runBlocking { app.assistantRepository.observeChatMessages().first() }
            // The first stored message is the user's recognized phrase.
            assertEquals("user" to "what is on today", stored.first().role to stored.first().content)
            compose.click("Ask again")
            answer(Activity.RESULT_CANCELED, null)
            compose.waitForIdle()
            // A cancelled recognition sends nothing, so only the earlier phrase and its reply
            // remain.
            assertEquals(2, runBlocking { app.assistantRepository.observeChatMessages().first() }.size)
        }
    }
}
