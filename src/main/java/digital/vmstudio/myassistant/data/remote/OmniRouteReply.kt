/*
 * Holds reply text, optional model, parsed tool calls defaulting empty, and raw JSON.
 */
package digital.vmstudio.myassistant.data.remote

data class OmniRouteReply(
    val text: String,
    val model: String? = null,
    val toolCalls: List<OmniRouteToolCall> = emptyList(),
    val rawToolCallsJson: String? = null,
)
