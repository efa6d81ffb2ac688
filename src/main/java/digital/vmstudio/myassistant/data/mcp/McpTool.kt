/*
 * One tool an MCP server lists: the server it came from, its name, description and JSON input
 * schema.
 */
package digital.vmstudio.myassistant.data.mcp

import org.json.JSONObject

data class McpTool(
    val serverId: String,
    val name: String,
    val description: String,
    val inputSchema: JSONObject,
)
