/*
 * The settings dialog: the API key (saved into ApiKeyStore, removed with clear, shown only as set
 * or not set), the gateway URL, the model, voice replies, the reply language, the X-Brain bridge
 * and its URL, and the voice companion. Switches take effect at once; the text fields on Save.
 */
package digital.vmstudio.myassistant.presentation.assistant

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import digital.vmstudio.myassistant.service.VoiceCompanionService

@Composable
fun SettingsDialog(session: ChatSession) {
    val context = LocalContext.current
    var keyInput by remember { mutableStateOf("") }
    // The key itself is never read into the dialog, only whether one is stored. The check runs
    // once, when the dialog enters composition, and after that only the Save key and Remove key
    // buttons change it.
    var keySet by remember { mutableStateOf(session.keyStore.read() != null) }
    var message by remember { mutableStateOf("") }
    // Gateway, model and X-Brain fields copy the session values once and keep edits locally. Only
    // the Save button writes them back, trimmed, so Close or a tap outside drops the edits. The
    // dialog leaves composition when showSettings is false, so reopening it reads the session
    // values again.
    var gatewayUrl by remember { mutableStateOf(session.gatewayUrl.value) }
    var model by remember { mutableStateOf(session.model.value) }
    var xBrainUrl by remember { mutableStateOf(session.xBrainUrl.value) }
    // The companion flag is kept as local state, so the switch redraws when toggled. The stored
    // flag is read only when the dialog first composes.
    var companion by remember { mutableStateOf(session.keyStore.isVoiceCompanionEnabled()) }
    // HomeScreen composes this dialog only while showSettings is true, so clearing it removes the
    // dialog and all of the state it remembers above.
    val close = { session.showSettings.value = false }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Settings") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(if (keySet) "API key: set" else "API key: not set")
                // PasswordVisualTransformation masks the typed key on screen. The field is emptied
                // only after a save that does not throw.
                OutlinedTextField(
                    value = keyInput,
                    onValueChange = { keyInput = it },
                    label = { Text("API key") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                Row {
                    // If save throws, runCatching turns the failure into the exception's message,
                    // or an empty string when it has none. In that case keySet and the typed text
                    // stay as they were. On success the key is marked set, the input is cleared
                    // and a confirmation is shown.
                    TextButton(onClick = {
                        message = runCatching { session.keyStore.save(keyInput.trim()) }
                            .fold({ keySet = true; keyInput = ""; "API key saved." }, { it.message.orEmpty() })
                    }) { Text("Save key") }
                    // clear is not wrapped in runCatching, so the flag and message are set right
                    // after it returns.
                    TextButton(onClick = {
                        session.keyStore.clear()
                        keySet = false
                        message = "API key removed."
                    }) { Text("Remove key") }
                }
                // The status line stays hidden until a key button is pressed. It also stays hidden
                // after a failed save whose exception has no message.
                if (message.isNotBlank()) Text(message)
                OutlinedTextField(gatewayUrl, { gatewayUrl = it }, label = { Text("Gateway URL") }, singleLine = true)
                OutlinedTextField(model, { model = it }, label = { Text("Model") }, singleLine = true)
                // Unlike the text fields, this switch writes to the session and calls saveSettings
                // at once. Pending text-field edits are still local and do not reach the session
                // here.
                SwitchRow("Voice replies", session.voiceReplies.value) {
                    session.voiceReplies.value = it
                    session.saveSettings()
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Reply language")
                    // A chip is selected only when preferredLocale equals its tag exactly. A
                    // stored value that matches neither "en" nor "hi-IN" leaves both chips
                    // unselected.
                    listOf("en" to "English", "hi-IN" to "Hindi (hi-IN)").forEach { (tag, label) ->
                        FilterChip(
                            selected = session.preferredLocale.value == tag,
                            onClick = {
                                session.preferredLocale.value = tag
                                session.saveSettings()
                            },
                            label = { Text(label) },
                        )
                    }
                }
                // The switch reads isXBrain and hands changes to setXBrainEnabled. The URL field
                // below is separate and is saved only by the Save button.
                SwitchRow("X-Brain bridge", session.isXBrain.value) { session.setXBrainEnabled(it) }
                OutlinedTextField(xBrainUrl, { xBrainUrl = it }, label = { Text("X-Brain URL") }, singleLine = true)
                // Local state is updated first so the switch redraws. Then the flag is stored and
                // the service is started or stopped.
                SwitchRow("Voice companion", companion) {
                    companion = it
                    setVoiceCompanion(context, session, it)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                session.gatewayUrl.value = gatewayUrl.trim()
                session.model.value = model.trim()
                session.xBrainUrl.value = xBrainUrl.trim()
                session.saveSettings()
                close()
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = close) { Text("Close") } },
    )
}

/**
 * The stored flag is written before the service is started or stopped. Neither call is guarded, so
 * a throw from the service call leaves the new flag stored.
 */
private fun setVoiceCompanion(context: Context, session: ChatSession, enabled: Boolean) {
    session.keyStore.setVoiceCompanionEnabled(enabled)
    if (enabled) VoiceCompanionService.startService(context) else VoiceCompanionService.stopService(context)
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the switch, so its label and state read as one control.
    Row(
        modifier = Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        // onCheckedChange = null leaves the Switch display-only. Taps reach only the row's
        // toggleable, which calls onChange with the opposite of checked, so a tap is handled once.
        Switch(checked = checked, onCheckedChange = null)
    }
}
