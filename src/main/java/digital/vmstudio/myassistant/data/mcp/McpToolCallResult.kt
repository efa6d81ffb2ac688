/*
 * Pairs a tool call's text content with a flag marking failure.
 */
package digital.vmstudio.myassistant.data.mcp

data class McpToolCallResult(
    val isError: Boolean,
    val content: String,
)
