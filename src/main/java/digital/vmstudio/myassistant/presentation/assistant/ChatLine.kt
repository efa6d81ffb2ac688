/*
 * One line of the shown conversation: who said it and the text, or, for an action a tool carried
 * out, the card that shows it.
 */
package digital.vmstudio.myassistant.presentation.assistant

import digital.vmstudio.myassistant.presentation.components.ToolActionCardData

data class ChatLine(
    val role: String,
    val text: String,
    val card: ToolActionCardData? = null,
)
