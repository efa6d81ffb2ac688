/*
 * Lists the app's tabs, each pairing a display label with a short text symbol.
 */
package digital.vmstudio.myassistant.presentation.home

enum class AssistantTab(val label: String, val symbol: String) {
    HOME("Home", "⌂"),
    ASSISTANT("AI", "✦"),
    TASKS("Tasks", "✓"),
    FINANCE("Money", "₹"),
    MORE("More", "•••"),
    REMINDERS("Reminders", "⏰"),
    NOTES("Notes", "▤")
}
