/*
 * The three pieces TaskListItem draws a task row from: the swipe handler (start-to-end toggles
 * completed with a haptic tick, end-to-start asks to delete; the row always returns to its place),
 * the coloured background that names the swipe's action, and the row itself with its checkbox,
 * details, priority, due time and Edit and Delete buttons.
 */
package digital.vmstudio.myassistant.presentation.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import digital.vmstudio.myassistant.domain.model.AssistantTask

/**
 * Supplies the three parts of a swipeable task row. dismissHandler returns a callback that takes a
 * swipe direction. Start-to-end plays a long-press haptic and then calls onToggle, end-to-start
 * calls onDelete, and Settled does nothing. Every case returns false. dismissBackground reads only
 * the state's dismissDirection to pick the colour, the label and the side the label sits on.
 * dismissContent draws the card, and its checkbox calls onToggle with the same haptic as the
 * swipe, so both paths toggle the task the same way.
 */
internal fun dismissHandler(
    haptic: HapticFeedback,
    onToggle: (AssistantTask) -> Unit,
    task: AssistantTask,
    onDelete: (AssistantTask) -> Unit,
): (SwipeToDismissBoxValue) -> Boolean = { value ->
    when (value) {
        SwipeToDismissBoxValue.StartToEnd -> {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onToggle(task)
        }
        SwipeToDismissBoxValue.EndToStart -> onDelete(task)
        SwipeToDismissBoxValue.Settled -> Unit
    }
    false
}

@Composable
internal fun dismissBackground(state: SwipeToDismissBoxState) {
    // Only a start-to-end swipe puts the label at the start edge; end-to-start and Settled both
    // align it to the end, where Settled's empty label shows nothing.
    val toEnd = state.dismissDirection == SwipeToDismissBoxValue.StartToEnd
    val (color, word) = when (state.dismissDirection) {
        SwipeToDismissBoxValue.StartToEnd -> Color(0xFF2E7D32) to "Done / Reopen"
        SwipeToDismissBoxValue.EndToStart -> Color(0xFFC62828) to "Delete"
        // At rest the background is transparent and has no text, so nothing shows behind the card.
        SwipeToDismissBoxValue.Settled -> Color.Transparent to ""
    }
    Box(
        modifier = Modifier.fillMaxSize().background(color).padding(horizontal = 20.dp),
        contentAlignment = if (toEnd) Alignment.CenterStart else Alignment.CenterEnd,
    ) {
        Text(word, color = Color.White, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun dismissContent(
    task: AssistantTask,
    haptic: HapticFeedback,
    onToggle: (AssistantTask) -> Unit,
    onEdit: (AssistantTask) -> Unit,
    onDelete: (AssistantTask) -> Unit,
) {
    // Only the exact status string COMPLETED counts as done; any other value, including another
    // casing, is shown as open.
    val done = task.status == "COMPLETED"
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The checkbox never sets its own value: the new value is ignored and onToggle gets
            // the task, so the tick changes only when a changed task is drawn again.
            Checkbox(checked = done, onCheckedChange = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onToggle(task)
            })
            // Weight 1 gives the text column all the width left over, which keeps Edit and Delete
            // at the end of the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = task.title,
                    fontWeight = FontWeight.SemiBold,
                    textDecoration = if (done) TextDecoration.LineThrough else null,
                )
                // Blank details, whether empty or only whitespace, add no line.
                if (task.details.isNotBlank()) Text(task.details, style = MaterialTheme.typography.bodySmall)
                // For priority HIGH, no due time and an open task this gives Priority: HIGH ·
                // Open; with a due time, · Due and formatDateTime's text go between the two parts.
                Text(
                    text = "Priority: ${task.priority}" + (task.dueAtMillis?.let { " · Due ${formatDateTime(it)}" } ?: "") +
                        if (done) " · Done" else " · Open",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            TextButton(onClick = { onEdit(task) }) { Text("Edit") }
            TextButton(onClick = { onDelete(task) }) { Text("Delete") }
        }
    }
}
