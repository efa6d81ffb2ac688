/*
 * Deletes one server from the registry by id and replaces the shared list with a fresh read, so
 * the UI drops the removed entry.
 */
package digital.vmstudio.myassistant.presentation.mcp

import androidx.compose.runtime.MutableState

import digital.vmstudio.myassistant.data.mcp.McpServerConfig
import digital.vmstudio.myassistant.data.mcp.McpServerRegistry

/** Remove server and refresh list */
class RemoveServerAction(
    private val registry: McpServerRegistry,
    private val server: McpServerConfig,
    private val servers: MutableState<List<McpServerConfig>>
) : () -> Unit {
    override fun invoke() {
        registry.removeServer(server.id)
        // Reloads from the registry rather than filtering the list locally.
        servers.value = registry.getServers()
    }
}
