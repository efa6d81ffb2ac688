/*
 * A client for MCP servers over the Streamable HTTP transport: JSON-RPC 2.0 messages POSTed to the
 * server's URL. Each call opens a session (initialize, keeping the Mcp-Session-Id header for the
 * later requests, then notifications/initialized) before its tools/list or tools/call. An answer
 * is either plain JSON or an event stream whose data lines hold the JSON-RPC message. A JSON-RPC
 * error or a non-2xx status throws with its message.
 */
package digital.vmstudio.myassistant.data.mcp

import digital.vmstudio.myassistant.data.remote.httpCall
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class McpClient {

    suspend fun listTools(server: McpServerConfig): List<McpTool> = withContext(Dispatchers.IO) {
        val tools = request(server, openSession(server), "tools/list", JSONObject()).getJSONArray("tools")
        (0 until tools.length()).map { index ->
            val tool = tools.getJSONObject(index)
            McpTool(
                serverId = server.id,
                name = tool.getString("name"),
                description = tool.optString("description"),
                inputSchema = tool.optJSONObject("inputSchema") ?: JSONObject().put("type", "object"),
            )
        }
    }

    /**
     * The content is the text items of the result joined by new lines; other item types are left
     * out.
     */
    suspend fun callTool(server: McpServerConfig, name: String, arguments: JSONObject): McpToolCallResult =
        withContext(Dispatchers.IO) {
            val params = JSONObject().put("name", name).put("arguments", arguments)
            val result = request(server, openSession(server), "tools/call", params)
            val content = result.optJSONArray("content")
            val texts = (0 until (content?.length() ?: 0)).mapNotNull { index ->
                content!!.optJSONObject(index)?.takeIf { it.optString("type") == "text" }?.optString("text")
            }
            McpToolCallResult(isError = result.optBoolean("isError", false), content = texts.joinToString("\n"))
        }

    private fun openSession(server: McpServerConfig): String? {
        val params = JSONObject()
            .put("protocolVersion", PROTOCOL_VERSION)
            .put("capabilities", JSONObject())
            .put("clientInfo", JSONObject().put("name", "myassistant").put("version", "1.0"))
        val sessionId = post(server, null, rpc("initialize", params, id = 1)).second
        post(server, sessionId, JSONObject().put("jsonrpc", "2.0").put("method", "notifications/initialized"))
        return sessionId
    }

    private fun request(server: McpServerConfig, sessionId: String?, method: String, params: JSONObject): JSONObject {
        val reply = post(server, sessionId, rpc(method, params, id = 2)).first
            ?: throw IOException("MCP server sent no answer to $method")
        reply.optJSONObject("error")?.let { throw IOException("MCP error ${it.optInt("code")}: ${it.optString("message")}") }
        return reply.getJSONObject("result")
    }

    /**
     * Returns the JSON-RPC reply, if the answer holds one, and the session id the server sent, or
     * the one passed in.
     */
    private fun post(server: McpServerConfig, sessionId: String?, message: JSONObject): Pair<JSONObject?, String?> {
        val headers = mutableMapOf("Accept" to "application/json, text/event-stream")
        sessionId?.let { headers["Mcp-Session-Id"] = it }
        val answer = httpCall(server.url, message.toString(), headers)
        if (!answer.isSuccess) {
            throw IOException("HTTP ${answer.code} ${answer.errorMessage}".trim())
        }
        val payloads = if (answer.headers["content-type"].orEmpty().startsWith("text/event-stream")) {
            answer.text.lines().filter { it.startsWith("data:") }.map { it.removePrefix("data:").trim() }
        } else {
            listOf(answer.text.trim())
        }
        val reply = payloads.filter { it.startsWith("{") }.map { JSONObject(it) }
            .firstOrNull { it.has("id") && (it.has("result") || it.has("error")) }
        return reply to (answer.headers["mcp-session-id"] ?: sessionId)
    }

    private fun rpc(method: String, params: JSONObject, id: Int): JSONObject =
        JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params)

    private companion object {
        const val PROTOCOL_VERSION = "2025-06-18"
    }
}
