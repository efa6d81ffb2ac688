/*
 * Shows a small card confirming an action the assistant has just carried out. The icon, heading,
 * colours and detail lines are chosen by which ToolActionCardData variant is passed in. A tinted
 * Surface holds a Row with an emoji on the left and a weighted Column of text that fills the rest
 * of the width. The composable keeps no state of its own: it reads only its argument and
 * MaterialTheme, so each recomposition redraws from the data given.
 */
package digital.vmstudio.myassistant.presentation.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * The caller's modifier is applied first and fillMaxWidth is chained after it, so the card always
 * stretches across the space its parent allows.
 */
@Composable
fun ToolExecutionCard(
    actionData: ToolActionCardData,
    modifier: Modifier = Modifier
) {
    // The 0.65 and 0.2 alphas soften the theme's surfaceVariant and outline colours, letting the
    // chat background show faintly through the card and its border.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.65f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
    ) {
        // Padding sits inside the Surface, so the 14dp and 10dp insets are drawn on the tinted
        // area; spacedBy puts a 12dp gap between the emoji and the text column.
        Row(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 10.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            when (actionData) {
                is ToolActionCardData.TaskCreated -> {
                    Text("✅", fontSize = 20.sp)
                    // weight(1f) gives the column all the width left after the emoji, so a long
                    // title wraps inside the card instead of pushing the row wider.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Task Created",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = actionData.title,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The category line appears only when the category is non-null and holds a
                        // non-whitespace character; null, "" and "  " all hide it.
                        if (!actionData.category.isNullOrBlank()) {
                            Text(
                                text = "Category: ${actionData.category}",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
                is ToolActionCardData.TransactionCreated -> {
                    // The comparison is exact and case-sensitive: only "EXPENSE" is an expense.
                    // Any other type, including "expense" or an unknown value, gets the income
                    // icon, label and green colour.
                    val isExpense = actionData.type == "EXPENSE"
                    val icon = if (isExpense) "💸" else "💰"
                    // These are fixed ARGB colours, not theme colours, so they stay the same in
                    // light and dark themes.
                    val amountColor = if (isExpense) Color(0xFFEF4444) else Color(0xFF10B981)
                    Text(icon, fontSize = 20.sp)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = if (isExpense) "Expense Recorded" else "Income Recorded",
                            style = MaterialTheme.typography.labelSmall,
                            color = amountColor,
                            fontWeight = FontWeight.Bold
                        )
                        // The amount gets two decimals in the device locale and no grouping. For
                        // example, 1234.5 shows as ₹1234.50 in an English locale and ₹1234,50
                        // where a comma is the decimal separator.
                        Text(
                            text = "₹${String.format(Locale.getDefault(), "%.2f", actionData.amountRupees)}",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = amountColor
                        )
                        if (!actionData.category.isNullOrBlank()) {
                            // The note only ever appears beside a category. A category "Food" with
                            // note "lunch" gives "Food • lunch"; a blank note leaves just the
                            // category.
                            Text(
                                text = "${actionData.category} ${if (!actionData.note.isNullOrBlank()) "• ${actionData.note}" else ""}",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
                is ToolActionCardData.ReminderCreated -> {
                    Text("⏰", fontSize = 20.sp)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Reminder Scheduled",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.tertiary,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = actionData.title,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        // scheduledTime is shown exactly as stored, with no parsing or formatting
                        // here.
                        Text(
                            text = actionData.scheduledTime,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                is ToolActionCardData.NoteCreated -> {
                    Text("📝", fontSize = 20.sp)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Note Saved",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold
                        )
                        // Unlike tasks, a saved note shows only its title, with no extra detail
                        // line.
                        Text(
                            text = actionData.title,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}
