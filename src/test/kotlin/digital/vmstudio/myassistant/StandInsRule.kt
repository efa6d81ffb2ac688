/*
 * What every app test needs, as the outer rule around the activity's: the AndroidKeyStore
 * stand-in installed, the gateway and X-Brain stand-ins up on loopback with the app's settings
 * pointed at them, and the app's database closed afterwards; and the few steps UI tests share.
 */
package digital.vmstudio.myassistant

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import digital.vmstudio.myassistant.presentation.assistant.ChatSession
import digital.vmstudio.myassistant.standin.AndroidKeyStoreStandIn
import digital.vmstudio.myassistant.standin.GatewayStandIn
import digital.vmstudio.myassistant.standin.XBrainStandIn
import org.junit.rules.ExternalResource

class StandInsRule(private val acceptedKey: String? = null) : ExternalResource() {
    lateinit var gateway: GatewayStandIn
    lateinit var xBrain: XBrainStandIn
    val app: AssistantApplication get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        AndroidKeyStoreStandIn.install()
        gateway = GatewayStandIn(acceptedKey = acceptedKey)
        xBrain = XBrainStandIn()
        app.getSharedPreferences(ChatSession.PREFS_NAME, 0).edit()
            .putString(ChatSession.KEY_GATEWAY_URL, gateway.baseUrl)
            .putString(ChatSession.KEY_XBRAIN_URL, xBrain.baseUrl)
            .commit()
    }

    override fun after() {
        gateway.close()
        xBrain.close()
        app.database.close()
    }
}

/** The text field with the given label. */
fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

/** Clicks the node with the text, scrolled into view first when it sits in a scrolling column. */
fun ComposeTestRule.click(text: String) = onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

/** Waits, on the real clock, until some node shows text (or a part of it). */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 15_000) = waitUntil(timeoutMillis) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

/** Presses the open dialog's Save and waits until the dialog has closed. */
fun ComposeTestRule.save() {
    click("Save")
    waitForGone("Save")
}

fun ComposeTestRule.waitForGone(text: String) = waitUntil(15_000) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
}

/** Sends a prompt from the AI tab and waits for text of the turn's final reply. */
fun ComposeTestRule.chat(prompt: String, expected: String) {
    click("AI")
    field("Message").performTextInput(prompt)
    click("Send")
    waitForText(expected)
}

fun ComposeTestRule.fillForm(vararg values: Pair<String, String>) =
    values.forEach { (label, value) -> field(label).performTextReplacement(value) }

/** Flips the switch with the label. */
fun ComposeTestRule.toggle(label: String) =
    onNode(isToggleable() and hasText(label)).apply { runCatching { performScrollTo() } }.performClick()
