/*
 * One blocking HTTP exchange over HttpURLConnection, shared by the gateway, X-Brain and MCP
 * clients, which call it on Dispatchers.IO. The body of an error status is read as well, so
 * callers can report the server's own message.
 */
package digital.vmstudio.myassistant.data.remote

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * headers holds the response's header fields under lower-case names.
 */
internal class HttpAnswer(val code: Int, val text: String, val headers: Map<String, String>) {
    val isSuccess: Boolean get() = code in 200..299

    /** The server's own error.message when the body carries one, else the start of the body. */
    val errorMessage: String
        get() = runCatching { JSONObject(text).getJSONObject("error").getString("message") }.getOrElse { text.take(240) }
}

internal fun httpCall(
    url: String,
    body: String? = null,
    headers: Map<String, String> = emptyMap(),
): HttpAnswer {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 15_000
        connection.readTimeout = 120_000
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        val responseHeaders = connection.headerFields.entries
            .filter { it.key != null && it.value.isNotEmpty() }
            .associate { it.key.lowercase() to it.value.first() }
        return HttpAnswer(code, text, responseHeaders)
    } finally {
        connection.disconnect()
    }
}
