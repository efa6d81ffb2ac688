/*
 * Saves a copy of one server with the given enabled flag, then reloads the full list into shared
 * Compose state so views recompose.
 */
package digital.vmstudio.myassistant.presentation.mcp

import androidx.compose.runtime.MutableState

import digital.vmstudio.myassistant.data.mcp.McpServerConfig
import digital.vmstudio.myassistant.data.mcp.McpServerRegistry

/** Toggle a server's enabled state and persist the change */
class ServerToggleHandler(
    private val server: McpServerConfig,
    private val registry: McpServerRegistry,
    private val servers: MutableState<List<McpServerConfig>>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        registry.saveServer(server.copy(isEnabled = enabled))
        // Reads the list back from the registry instead of patching it locally.
        servers.value = registry.getServers()
    }
}
