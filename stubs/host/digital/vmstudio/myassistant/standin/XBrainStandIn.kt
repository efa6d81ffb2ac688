/*
 * STAND-IN for the X-Brain server: a small HTTP server on loopback whose GET /telemetry and
 * GET /briefing are computed from this machine at the time of the call (load average, uptime,
 * memory, process count; the briefing adds the date and a short summary of those figures).
 * Its base URL is http://127.0.0.1:<port>.
 */
package digital.vmstudio.myassistant.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.lang.management.ManagementFactory
import java.net.InetSocketAddress
import java.time.LocalDate
import org.json.JSONObject

class XBrainStandIn(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/telemetry") { exchange -> exchange.use { send(it, telemetry()) } }
        server.createContext("/briefing") { exchange ->
            exchange.use {
                val figures = telemetry()
                val summary = "Load ${figures.getDouble("load_average_1m")} on ${figures.getInt("cpu_count")} cores, " +
                    "${figures.getLong("memory_available_mb")} of ${figures.getLong("memory_total_mb")} MB free, " +
                    "${figures.getLong("process_count")} processes, up ${figures.getLong("uptime_seconds") / 3600} h."
                send(it, JSONObject().put("date", LocalDate.now().toString()).put("summary", summary).put("telemetry", figures))
            }
        }
        server.start()
    }

    private fun telemetry(): JSONObject {
        val os = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
        val uptime = runCatching { java.io.File("/proc/uptime").readText().substringBefore(' ').toDouble().toLong() }
            .getOrElse { ManagementFactory.getRuntimeMXBean().uptime / 1000 }
        return JSONObject()
            .put("host", java.net.InetAddress.getLocalHost().hostName)
            .put("load_average_1m", os.systemLoadAverage)
            .put("cpu_count", os.availableProcessors)
            .put("uptime_seconds", uptime)
            .put("memory_total_mb", os.totalMemorySize / 1_048_576)
            .put("memory_available_mb", os.freeMemorySize / 1_048_576)
            .put("process_count", ProcessHandle.allProcesses().count())
    }

    private fun send(exchange: HttpExchange, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
