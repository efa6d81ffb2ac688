/*
 * Merges locally defined function tools with tools listed by enabled MCP servers, then routes
 * namespaced calls back to the right server. refreshMcpTools must run first to fill the per-server
 * cache that getCombinedToolsJson reads. tryExecuteMcpTool then parses the "mcp__server__tool"
 * names that the merge produced.
 */
package digital.vmstudio.myassistant.data.mcp

import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

class DynamicToolAggregator(
    private val mcpClient: McpClient = McpClient(),
    private val serverRegistry: McpServerRegistry
) {
    // Tools discovered from remote servers, keyed by server id
    private val mcpToolsCache = mutableMapOf<String, List<McpTool>>()

    suspend fun refreshMcpTools(): List<McpTool> {
        val allDiscovered = mutableListOf<McpTool>()
        val enabledServers = serverRegistry.getServers().filter { it.isEnabled }
        // Servers disabled or removed since the last pass lose their cached tools.
        mcpToolsCache.keys.retainAll(enabledServers.map { it.id }.toSet())
        // A server that throws is skipped and keeps any list it already had in the cache, but only
        // lists from this pass are returned.
        for (server in enabledServers) {
            try {
                val tools = mcpClient.listTools(server)
                mcpToolsCache[server.id] = tools
                allDiscovered.addAll(tools)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Skip servers whose tool listing fails
            }
        }
        return allDiscovered
    }

    fun getCombinedToolsJson(baseNativeTools: JSONArray): JSONArray {
        val combined = JSONArray()
        // Add native tools first
        for (i in 0 until baseNativeTools.length()) {
            baseNativeTools.optJSONObject(i)?.let { combined.put(it) }
        }

        // Add namespaced MCP tools
        for (tools in mcpToolsCache.values) {
            for (tool in tools) {
                // Server id "alpha" and tool "search" give "mcp__alpha__search".
                val namespacedName = "mcp__${tool.serverId}__${tool.name}"
                val toolJson = JSONObject().apply {
                    put("type", "function")
                    put("function", JSONObject().apply {
                        put("name", namespacedName)
                        put("description", "[MCP Tool] ${tool.description}")
                        put("parameters", tool.inputSchema)
                    })
                }
                combined.put(toolJson)
            }
        }
        return combined
    }

    suspend fun tryExecuteMcpTool(toolName: String, argumentsJson: String): String? {
        // Null tells the caller the name is not an MCP tool; a JSON string means a call was
        // attempted.
        if (!toolName.startsWith("mcp__")) return null

        // With limit 3, any further "__" stays in the tool name, so "mcp__alpha__read__file" gives
        // server "alpha" and tool "read__file".
        val parts = toolName.split("__", limit = 3)
        if (parts.size != 3) return """{"ok":false,"error":"Malformed MCP tool name"}"""

        val serverId = parts[1]
        val actualToolName = parts[2]

        // The registry is read again here, so a server disabled after a refresh is refused even
        // though its tools are still cached.
        val server = serverRegistry.getServers().find { it.id == serverId && it.isEnabled }
            ?: return """{"ok":false,"error":"MCP server with ID '$serverId' not found or disabled"}"""

        // Arguments that fail to parse fall back to an empty object.
        val args = runCatching { JSONObject(argumentsJson) }.getOrElse { JSONObject() }
        val result: McpToolCallResult = mcpClient.callTool(server, actualToolName, args)

        return JSONObject().apply {
            put("ok", !result.isError)
            put("tool", actualToolName)
            put("server", server.name)
            put("result", result.content)
        }.toString()
    }
}
