/*
 * One MCP server the user added: its id (the namespace of its tools), name, endpoint URL and
 * whether its tools are offered to the model.
 */
package digital.vmstudio.myassistant.data.mcp

data class McpServerConfig(
    val id: String,
    val name: String,
    val url: String,
    val isEnabled: Boolean = true,
)
