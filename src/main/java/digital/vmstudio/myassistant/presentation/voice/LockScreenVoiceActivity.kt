/*
 * The lock-screen voice assistant that VoiceCompanionService opens on an earbud press. Shown over
 * the lock screen, it asks the system's speech recognizer for the user's words (in the reply
 * language of the settings), sends them through sendPrompt as the chat does, with voice replies
 * on, and shows and speaks the reply. Ask again listens once more; a cancelled recognition sends
 * nothing.
 */
package digital.vmstudio.myassistant.presentation.voice

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import digital.vmstudio.myassistant.AssistantApplication
import digital.vmstudio.myassistant.presentation.assistant.ChatLineView
import digital.vmstudio.myassistant.presentation.assistant.ChatSession
import digital.vmstudio.myassistant.reminders.ReminderScheduler

/**
 * Runs one voice conversation from the lock screen. onCreate lets the activity show over the lock
 * screen and turn the screen on, builds a ChatSession with voice replies on, and draws its
 * conversation. On a fresh start it calls listen. listen launches the speech recognizer through
 * the recognizer launcher, whose callback passes the first recognized phrase to session.send.
 * onDestroy shuts down the session's text-to-speech.
 */
class LockScreenVoiceActivity : ComponentActivity() {
    /**
     * Set in onCreate, before listen or the recognizer callback can read it.
     */
    private lateinit var session: ChatSession

    /**
     * Registered in a property initializer, so it exists before the activity starts, as the
     * activity result API requires.
     */
    private val recognizer = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val words = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // Sends only on RESULT_OK with a non-blank first phrase, so a cancel or an empty result
        // leaves the conversation as it was.
        if (result.resultCode == Activity.RESULT_OK && !words.isNullOrBlank()) session.send(words, lifecycleScope)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        // The cast needs the app's Application class to be AssistantApplication, and a new session
        // is built for each activity instance.
        session = ChatSession(this, (application as AssistantApplication).assistantRepository, ReminderScheduler(this))
        session.voiceReplies.value = true
        setContent {
            MaterialTheme {
                Column(
                    modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("Voice assistant", style = MaterialTheme.typography.titleLarge)
                    session.conversation.forEach { ChatLineView(it) }
                    if (session.loading.value) CircularProgressIndicator()
                    if (session.error.value.isNotBlank()) Text(session.error.value, color = MaterialTheme.colorScheme.error)
                    Button(onClick = ::listen, enabled = !session.loading.value) { Text("Ask again") }
                }
            }
        }
        // With saved state the activity is being recreated, so listening is not started again.
        if (savedInstanceState == null) listen()
    }

    private fun listen() {
        // Only a preference of exactly hi-IN asks the recognizer for Hindi; every other value
        // falls back to en-US.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, if (session.preferredLocale.value == "hi-IN") "hi-IN" else "en-US")
        // Without an app to handle the intent the launch throws, and the message then shows in the
        // error line instead.
        try {
            recognizer.launch(intent)
        } catch (e: ActivityNotFoundException) {
            session.error.value = "Speech recognition is not available on this device."
        }
    }

    override fun onDestroy() {
        session.textToSpeech.shutdown()
        super.onDestroy()
    }
}
