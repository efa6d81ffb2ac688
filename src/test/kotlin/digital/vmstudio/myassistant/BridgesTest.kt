/*
 * The X-Brain bridge against its stand-in, and MCP servers against the real server-everything
 * from npm (installed by .ci/run), both driven from MainActivity.
 */
package digital.vmstudio.myassistant

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import digital.vmstudio.myassistant.data.local.secure.ApiKeyStore
import digital.vmstudio.myassistant.data.mcp.McpServerRegistry
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgesTest {
    private val standIns = StandInsRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * standIns is the outer rule, so it starts before the activity and stops after it.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIns).around(compose)

    /**
     * Toggles rather than sets the switch, so a second call turns the bridge off again.
     */
    private fun switchXBrain() {
        compose.click("AI")
        compose.click("Settings")
        compose.toggle("X-Brain bridge")
        compose.save()
    }

    @Test
    fun xBrainAnswersOnlyWhenSwitchedOn() {
        ApiKeyStore(standIns.app).save("key")
        switchXBrain()
        compose.chat("/tool query_xbrain_telemetry {}", "\"process_count\":")
        compose.chat("/tool query_xbrain_briefing {}", "\"summary\":\"Load ")
        compose.activityRule.scenario.recreate()
        compose.click("AI")
        compose.click("Settings")
        compose.onNode(isToggleable() and hasText("X-Brain bridge")).assertIsOn()
        compose.click("Close")
        standIns.xBrain.close()
        compose.chat("/tool query_xbrain_telemetry {}", "Could not retrieve telemetry from X-Brain:")
        switchXBrain()
        compose.chat("/tool query_xbrain_telemetry {}", "Unsupported tool: query_xbrain_telemetry")
    }

    @Test
    fun mcpServerAddTestCallDisableRemove() {
        // Binding port 0 gets a free port, which is released when the socket closes so the node
        // server can take it.
        val port = ServerSocket(0).use { it.localPort }
        val server = ProcessBuilder("node", "node_modules/.bin/mcp-server-everything", "streamableHttp")
            .apply { environment()["PORT"] = "$port" }
            .redirectErrorStream(true).redirectOutput(File("target/mcp-server.log")).start()
        try {
            ApiKeyStore(standIns.app).save("key")
            // The process starts asynchronously, so the test waits up to 20 seconds for its log to
            // say listening.
            compose.waitUntil(20_000) { File("target/mcp-server.log").readText().contains("listening") }
            compose.click("More")
            compose.click("MCP servers")
            compose.fillForm("Server name" to "everything", "Server URL" to "http://127.0.0.1:$port/mcp")
            compose.click("Add server")
            compose.click("Test")
            compose.waitForText("Connected! Found")
            compose.waitForText("echo")
            compose.chat("""/tool echo {"message":"hi"}""", "Echo: hi")
            compose.click("More")
            // The server's switch is the only toggleable node matched here; onNode fails if none
            // or several match.
            compose.onNode(isToggleable()).performClick()
            // The registry gives the disabled server's id, which is needed for the tool name
            // mcp__id__echo.
            val id = McpServerRegistry(standIns.app).getServers().single { !it.isEnabled }.id
            compose.chat("""/tool mcp__${id}__echo {"message":"hi"}""", "not found or disabled")
            compose.click("More")
            compose.click("Remove")
            compose.activityRule.scenario.recreate()
            compose.click("More")
            compose.click("MCP servers")
            assertTrue(compose.onAllNodesWithText("everything").fetchSemanticsNodes().isEmpty())
            // Port 1 on localhost is expected to have no server, so Test reports a failure.
            compose.fillForm("Server name" to "nowhere", "Server URL" to "http://127.0.0.1:1/mcp")
            compose.click("Add server")
            compose.click("Test")
            compose.waitForText("Failed: ")
        } finally {
            // Runs even when the test fails, so the node process does not outlive it.
            server.destroy()
        }
    }
}
