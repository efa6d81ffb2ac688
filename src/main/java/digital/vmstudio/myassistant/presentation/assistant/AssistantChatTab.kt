/*
 * The AI tab: the conversation (the user's lines as plain text, the assistant's through
 * MarkdownFormattedText, and a ToolExecutionCard for each record a tool created), a progress mark
 * while a turn runs, the error text, and an input with Send. Settings and Clear chat sit on top.
 * Turns run in the given scope, the home screen's, so leaving the tab does not cancel one.
 */
package digital.vmstudio.myassistant.presentation.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import digital.vmstudio.myassistant.presentation.components.MarkdownFormattedText
import digital.vmstudio.myassistant.presentation.components.ToolExecutionCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AssistantChatTab(session: ChatSession, scope: CoroutineScope) {
    // The draft survives recomposition but is lost when the tab leaves composition.
    var input by remember { mutableStateOf("") }
    // The list's scroll position, driven by the effect below.
    val listState = rememberLazyListState()
    // The newest line is kept in view as the conversation grows.
    LaunchedEffect(session.conversation.size) {
        // size - 1 is the index of the last line; the isNotEmpty test avoids scrolling to -1 after
        // Clear chat. Because the effect is keyed on the count, replacing a line without changing
        // the count does not scroll.
        if (session.conversation.isNotEmpty()) listState.scrollToItem(session.conversation.size - 1)
    }
    Column(modifier = Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Assistant", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // Only raises the session's flag; whatever shows the settings reads showSettings.
            TextButton(onClick = { session.showSettings.value = true }) { Text("Settings") }
            // clear is a suspend call, so it runs in the given scope rather than in the click
            // handler.
            TextButton(onClick = { scope.launch { session.clear() } }) { Text("Clear chat") }
        }
        // weight(1f) gives the list all the height left after the header, progress, error and
        // input, which keeps the input at the bottom.
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Lines carry no key, so Compose tracks them by position; appending to the snapshot
            // list recomposes only what is new.
            items(session.conversation) { line -> ChatLineView(line) }
        }
        // Shown from the moment send sets loading until the turn clears it.
        if (session.loading.value) CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
        // Hidden while blank; send empties it before each turn.
        if (session.error.value.isNotBlank()) Text(session.error.value, color = MaterialTheme.colorScheme.error)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The field stays editable while a turn runs; only sending is blocked.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                label = { Text("Message") },
                modifier = Modifier.weight(1f),
            )
            // The field clears as soon as the turn starts, not when the reply arrives. Send stays
            // disabled for whitespace-only text and while loading, so two turns never run at once
            // from this tab.
            Button(
                onClick = {
                    session.send(input.trim(), scope)
                    input = ""
                },
                enabled = input.isNotBlank() && !session.loading.value,
            ) { Text("Send") }
        }
    }
}

@Composable
internal fun ChatLineView(line: ChatLine) {
    when {
        // A card wins over the role, so a tool's action always shows as a card.
        line.card != null -> ToolExecutionCard(line.card)
        // Only "user" lines are drawn as right-aligned bubbles; every other role, including roles
        // restored from storage, falls through to Markdown.
        line.role == "user" -> Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Surface(color = MaterialTheme.colorScheme.primaryContainer, shape = MaterialTheme.shapes.medium) {
                Text(line.text, modifier = Modifier.padding(10.dp))
            }
        }
        else -> MarkdownFormattedText(line.text, modifier = Modifier.fillMaxWidth())
    }
}
