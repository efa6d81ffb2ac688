/*
 * Marks one server as being tested, then lists its tools in a coroutine and writes a short summary
 * or the error message into shared state for display.
 */
package digital.vmstudio.myassistant.presentation.mcp

import androidx.compose.runtime.MutableState

import digital.vmstudio.myassistant.data.mcp.McpClient
import digital.vmstudio.myassistant.data.mcp.McpServerConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Test a server connection and show results to the user */
class TestConnectionAction(
    private val server: McpServerConfig,
    private val scope: CoroutineScope,
    private val testingServerId: MutableState<String?>,
    private val testResult: MutableState<String?>,
    private val mcpClient: McpClient
) : () -> Unit {
    override fun invoke() {
        testingServerId.value = server.id
        testResult.value = "Connecting..."

        scope.launch {
            try {
                val tools = mcpClient.listTools(server)
                // The count covers every tool, but only the first three names are joined; with
                // five tools, the message says 5 and names three.
                testResult.value =
                    "Connected! Found ${tools.size} tools: " +
                        tools.take(3).joinToString(transform = ToolNameSelector)
            } catch (e: Exception) {
                testResult.value = "Failed: ${e.message}"
            } finally {
                // Clears the marker on success and on failure alike, so the testing state always
                // ends.
                testingServerId.value = null
            }
        }
    }
}
