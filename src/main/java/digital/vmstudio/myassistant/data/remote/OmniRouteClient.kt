/*
 * Talks to the OmniRoute gateway, an OpenAI-compatible chat-completions server: sendMessage POSTs
 * the model, the conversation and the tool list to <gateway URL>/chat/completions with the API key
 * as a bearer token, and reads the first choice's text and tool calls into an OmniRouteReply. A
 * non-2xx answer throws with the server's error message. The gateway URL is read on every call,
 * so a changed setting takes effect on the next message.
 */
package digital.vmstudio.myassistant.data.remote

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class OmniRouteClient(private val baseUrl: () -> String) {

    /**
     * With enableTools false no tool list is sent; tools defaults to the built-in ones, with the
     * X-Brain pair when includeXBrain is true.
     */
    suspend fun sendMessage(
        apiKey: String,
        model: String,
        messages: List<OmniRouteChatMessage>,
        enableTools: Boolean,
        includeXBrain: Boolean,
        tools: JSONArray = AssistantToolDefinitions.asJsonArray(includeXBrain),
    ): OmniRouteReply = withContext(Dispatchers.IO) {
        val request = JSONObject()
            .put("model", model)
            .put("messages", JSONArray(messages.map { it.toJson() }))
        if (enableTools && tools.length() > 0) request.put("tools", tools)
        val answer = httpCall(
            baseUrl().trim().trimEnd('/') + "/chat/completions",
            request.toString(),
            mapOf("Authorization" to "Bearer $apiKey", "Accept" to "application/json"),
        )
        if (!answer.isSuccess) {
            throw IOException("Gateway error ${answer.code}: ${answer.errorMessage}")
        }
        val root = JSONObject(answer.text)
        val message = root.getJSONArray("choices").getJSONObject(0).getJSONObject("message")
        val calls = message.optJSONArray("tool_calls")
        val toolCalls = (0 until (calls?.length() ?: 0)).map { index ->
            val call = calls!!.getJSONObject(index)
            val function = call.getJSONObject("function")
            OmniRouteToolCall(call.getString("id"), function.getString("name"), function.optString("arguments", "{}"))
        }
        OmniRouteReply(
            text = if (message.isNull("content")) "" else message.getString("content"),
            model = root.optString("model").ifBlank { null },
            toolCalls = toolCalls,
            rawToolCallsJson = calls?.toString(),
        )
    }

    private fun OmniRouteChatMessage.toJson(): JSONObject = JSONObject()
        .put("role", role)
        .put("content", content)
        .apply {
            toolCallId?.let { put("tool_call_id", it) }
            toolCallsJson?.let { put("tool_calls", JSONArray(it)) }
        }
}
