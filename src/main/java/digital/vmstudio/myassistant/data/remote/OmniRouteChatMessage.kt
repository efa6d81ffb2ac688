/*
 * Holds one chat message: role, text, and optional tool-call id and JSON.
 */
package digital.vmstudio.myassistant.data.remote

data class OmniRouteChatMessage(
    val role: String,
    val content: String,
    val toolCallId: String? = null,
    val toolCallsJson: String? = null,
)
