/*
 * STAND-IN for the OmniRoute gateway: a small OpenAI-compatible server on loopback answering
 * POST <base>/chat/completions, where <base> is http://127.0.0.1:<port>/v1. It refuses a request
 * without a bearer key, or with another key than the one it was given, with 401 and an error
 * message. It answers from the request alone: a last user message whose every line reads
 * `/tool NAME {json}` gets those tool calls back (NAME matched against the offered tools' names or
 * their ends after "__"); trailing tool results get a text quoting each result's "message" or
 * "error" (the whole result when it has neither); anything else gets "You said: <text>" in
 * Markdown. The reply's model echoes the request's.
 */
package digital.vmstudio.myassistant.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class GatewayStandIn(port: Int = 0, private val acceptedKey: String? = null) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/v1/chat/completions") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val key = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer").trim()
        if (key.isEmpty() || (acceptedKey != null && key != acceptedKey)) {
            val message = if (key.isEmpty()) "Missing bearer API key." else "Invalid API key."
            return send(exchange, 401, JSONObject().put("error", JSONObject().put("message", message).put("type", "auth_error")))
        }
        val request = JSONObject(exchange.requestBody.bufferedReader().readText())
        val messages = request.getJSONArray("messages")
        val offered = request.optJSONArray("tools") ?: JSONArray()
        val last = messages.getJSONObject(messages.length() - 1)
        val message = when (last.getString("role")) {
            "user" -> toolCalls(last.getString("content"), offered)
                ?.let { JSONObject().put("role", "assistant").put("content", JSONObject.NULL).put("tool_calls", it) }
                ?: text("**You said:** ${last.getString("content")}")
            "tool" -> text(toolSummary(messages))
            else -> text("**You said:** ${last.optString("content")}")
        }
        val choice = JSONObject().put("index", 0).put("message", message)
            .put("finish_reason", if (message.has("tool_calls")) "tool_calls" else "stop")
        send(exchange, 200, JSONObject().put("model", request.optString("model")).put("choices", JSONArray().put(choice)))
    }

    private fun toolCalls(content: String, offered: JSONArray): JSONArray? {
        val lines = content.lines().filter { it.isNotBlank() }
        val pattern = Regex("""^\s*/tool\s+(\S+)\s*(\{.*\})\s*$""")
        val matches = lines.map { pattern.find(it) ?: return null }
        if (matches.isEmpty()) return null
        val names = (0 until offered.length()).map { offered.getJSONObject(it).getJSONObject("function").getString("name") }
        return JSONArray(matches.mapIndexed { index, match ->
            val wanted = match.groupValues[1]
            val name = names.firstOrNull { it == wanted || it.endsWith("__$wanted") } ?: wanted
            JSONObject().put("id", "call_${System.nanoTime()}_$index").put("type", "function")
                .put("function", JSONObject().put("name", name).put("arguments", match.groupValues[2]))
        })
    }

    private fun toolSummary(messages: JSONArray): String {
        val names = mutableMapOf<String, String>()
        val results = mutableListOf<JSONObject>()
        for (index in 0 until messages.length()) {
            val message = messages.getJSONObject(index)
            message.optJSONArray("tool_calls")?.let { calls ->
                for (i in 0 until calls.length()) {
                    val call = calls.getJSONObject(i)
                    names[call.getString("id")] = call.getJSONObject("function").getString("name")
                }
            }
            if (message.getString("role") == "tool") results += message else results.clear()
        }
        return "**Tool results**\n" + results.joinToString("\n") { result ->
            val body = runCatching { JSONObject(result.getString("content")) }.getOrNull()
            val quoted = body?.optString("message")?.takeIf { it.isNotEmpty() }
                ?: body?.optString("error")?.takeIf { it.isNotEmpty() }
                ?: result.getString("content")
            "- ${names[result.optString("tool_call_id")] ?: "tool"}: $quoted"
        }
    }

    private fun text(content: String) = JSONObject().put("role", "assistant").put("content", content)

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
