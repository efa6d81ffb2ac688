/*
 * Keeps the user's MCP servers as one JSON array in the app's preferences, so they survive a
 * restart. saveServer adds a server or replaces the one with the same id, in place.
 */
package digital.vmstudio.myassistant.data.mcp

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class McpServerRegistry(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getServers(): List<McpServerConfig> {
        val array = JSONArray(preferences.getString(KEY_SERVERS, "[]"))
        return (0 until array.length()).map { index ->
            val json = array.getJSONObject(index)
            McpServerConfig(json.getString("id"), json.getString("name"), json.getString("url"), json.getBoolean("enabled"))
        }
    }

    fun saveServer(config: McpServerConfig) {
        val servers = getServers()
        val index = servers.indexOfFirst { it.id == config.id }
        write(if (index < 0) servers + config else servers.toMutableList().apply { set(index, config) })
    }

    fun removeServer(id: String) {
        write(getServers().filter { it.id != id })
    }

    private fun write(servers: List<McpServerConfig>) {
        val array = JSONArray(servers.map {
            JSONObject().put("id", it.id).put("name", it.name).put("url", it.url).put("enabled", it.isEnabled)
        })
        preferences.edit().putString(KEY_SERVERS, array.toString()).apply()
    }

    private companion object {
        const val PREFS_NAME = "mcp_servers"
        const val KEY_SERVERS = "servers"
    }
}
