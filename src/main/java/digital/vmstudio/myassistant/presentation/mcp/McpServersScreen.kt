/*
 * The MCP servers screen: an add form (name and URL; each server gets a new short id) and every
 * kept server with its name, URL, an enable switch, Test and Remove. The switch, Test and Remove
 * are ServerToggleHandler, TestConnectionAction and RemoveServerAction.
 */
package digital.vmstudio.myassistant.presentation.mcp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import digital.vmstudio.myassistant.data.mcp.McpClient
import digital.vmstudio.myassistant.data.mcp.McpServerConfig
import digital.vmstudio.myassistant.data.mcp.McpServerRegistry
import java.util.UUID

/**
 * Lists and edits the servers kept by McpServerRegistry. The servers state is a snapshot read from
 * the registry on first composition. Adding a server writes a new config and re-reads the list
 * here, while the switch and Remove get the same state holder through ServerToggleHandler and
 * RemoveServerAction. testingServerId and testResult go, with the coroutine scope and mcpClient,
 * to TestConnectionAction. This screen only reads them: the first disables and relabels that
 * server's Test button, and the second shows one result line above the cards.
 */
@Composable
fun McpServersScreen(registry: McpServerRegistry, mcpClient: McpClient, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Remembered with no key, so registry changes made elsewhere show only after the next re-read
    // into this state.
    val servers = remember { mutableStateOf(registry.getServers()) }
    // Null while no test runs; while it holds a server's id, that server's Test button is disabled
    // and reads Testing….
    val testingServerId = remember { mutableStateOf<String?>(null) }
    val testResult = remember { mutableStateOf<String?>(null) }
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Back") }
            Text("MCP servers", style = MaterialTheme.typography.titleMedium)
        }
        OutlinedTextField(name, { name = it }, label = { Text("Server name") }, singleLine = true)
        OutlinedTextField(url, { url = it }, label = { Text("Server URL") }, singleLine = true)
        // The id is the first eight characters of a random UUID string, exactly its first group
        // before a hyphen. Name and URL are stored trimmed, and the button is enabled only when
        // both are non-blank, so neither is stored empty. Clearing the fields disables the button
        // again.
        Button(
            onClick = {
                registry.saveServer(McpServerConfig(UUID.randomUUID().toString().take(8), name.trim(), url.trim()))
                servers.value = registry.getServers()
                name = ""
                url = ""
            },
            enabled = name.isNotBlank() && url.isNotBlank(),
        ) { Text("Add server") }
        // One result line is shared by all servers, and null shows nothing.
        testResult.value?.let { Text(it) }
        servers.value.forEach { server ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(server.name, fontWeight = FontWeight.SemiBold)
                            Text(server.url, style = MaterialTheme.typography.bodySmall)
                        }
                        Switch(checked = server.isEnabled, onCheckedChange = ServerToggleHandler(server, registry, servers))
                    }
                    Row {
                        TextButton(
                            onClick = TestConnectionAction(server, scope, testingServerId, testResult, mcpClient),
                            enabled = testingServerId.value != server.id,
                        ) { Text(if (testingServerId.value == server.id) "Testing…" else "Test") }
                        TextButton(onClick = RemoveServerAction(registry, server, servers)) { Text("Remove") }
                    }
                }
            }
        }
    }
}
