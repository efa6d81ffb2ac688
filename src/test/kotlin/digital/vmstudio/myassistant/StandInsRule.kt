/*
 * What every app test needs, as the outer rule around the activity's: the AndroidKeyStore
 * stand-in installed, the gateway and X-Brain stand-ins up on loopback with the app's settings
 * pointed at them, and the app's database closed afterwards.
 */
package digital.vmstudio.myassistant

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
