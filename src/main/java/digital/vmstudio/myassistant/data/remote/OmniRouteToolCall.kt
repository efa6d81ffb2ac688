/*
 * Holds one requested tool call: id, function name, and arguments as JSON text.
 */
package digital.vmstudio.myassistant.data.remote

data class OmniRouteToolCall(
    val id: String,
    val name: String,
    val argumentsJson: String,
)
