/*
 * Reads the X-Brain server's daily briefing and live telemetry with a GET each to
 * <X-Brain URL>/briefing and <X-Brain URL>/telemetry. Every outcome is a Result: a blank URL, an
 * I/O error or a non-2xx status is a failure carrying its message. A JSON object answer is passed
 * on as a JSONObject, anything else as its text.
 */
package digital.vmstudio.myassistant.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The default URL is blank, so an XBrainClient made without one fails every call.
 */
class XBrainClient(private val baseUrl: () -> String = { "" }) {

    suspend fun getMasterBriefing(): Result<Any> = get("briefing")

    suspend fun getTelemetry(): Result<Any> = get("telemetry")

    private suspend fun get(path: String): Result<Any> = withContext(Dispatchers.IO) {
        runCatching {
            val base = baseUrl().trim().trimEnd('/')
            require(base.isNotEmpty()) { "X-Brain URL is not set." }
            val answer = httpCall("$base/$path")
            check(answer.isSuccess) { "HTTP ${answer.code} ${answer.text.take(120)}".trim() }
            if (answer.text.trimStart().startsWith("{")) JSONObject(answer.text) else answer.text
        }
    }
}
