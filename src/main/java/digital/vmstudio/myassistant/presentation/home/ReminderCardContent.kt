/*
 * Renders the body of one reminder card. A header row shows the title, a detail line and an Active
 * or Paused status label, and a second row holds Pause or Resume, Edit and Delete buttons. The
 * class keeps the reminder, a preformatted repeat label and three callbacks, and each button
 * passes that same reminder back to its callback. Content must be called inside a ColumnScope.
 */
package digital.vmstudio.myassistant.presentation.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import digital.vmstudio.myassistant.domain.model.AssistantReminder

/**
 * All fields are read-only vals, so the card always shows the reminder this instance was built
 * with.
 */
internal class ReminderCardContent(
    private val reminder: AssistantReminder,
    private val repeatLabel: String,
    private val onToggle: (AssistantReminder) -> Unit,
    private val onEdit: (AssistantReminder) -> Unit,
    private val onDelete: (AssistantReminder) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Weight 1f gives this column all the width the status label leaves, so a long
                // title wraps instead of pushing the label aside.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = reminder.title,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Builds the time, then repeatLabel, then " · " and the description only if
                    // the description is not blank; with a blank description you get just the time
                    // plus repeatLabel, with nothing added between them.
                    Text(
                        text = formatDateTime(reminder.scheduledAtMillis) + repeatLabel +
                            if (reminder.description.isNotBlank()) " · ${reminder.description}" else "",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The text and color both follow isEnabled: primary for Active, outline for
                // Paused.
                Text(
                    text = if (reminder.isEnabled) "Active" else "Paused",
                    color = if (reminder.isEnabled) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.outline
                    },
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.End,
            ) {
                // remember, keyed on the callback and the reminder, keeps one onClick lambda
                // across recompositions until either key changes.
                TextButton(onClick = remember(onToggle, reminder) { { onToggle(reminder) } }) {
                    Text(if (reminder.isEnabled) "Pause" else "Resume")
                }
                TextButton(
                    onClick = remember(onEdit, reminder) { { onEdit(reminder) } },
                ) {
                    Text("Edit")
                }
                // Calls onDelete directly, with no confirmation step in this card.
                TextButton(onClick = remember(onDelete, reminder) { { onDelete(reminder) } }) {
                    Text("Delete")
                }
            }
        }
    }
}
