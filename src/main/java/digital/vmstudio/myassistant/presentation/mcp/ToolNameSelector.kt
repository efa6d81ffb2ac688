/*
 * Supplies a tool's name as the joinToString transform, so callers can list tools by name.
 */
package digital.vmstudio.myassistant.presentation.mcp

import digital.vmstudio.myassistant.data.mcp.McpTool

/** Maps a tool to its display name for joins and messages. */
object ToolNameSelector : (McpTool) -> CharSequence {
    override fun invoke(tool: McpTool): CharSequence = tool.name
}
