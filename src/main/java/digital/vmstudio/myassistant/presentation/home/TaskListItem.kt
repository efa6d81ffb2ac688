/*
 * Renders one task row of a lazy list as a swipe-to-dismiss box: invoking it with an index picks
 * that task, gives the swipe state the latest remembered handler from dismissHandler as its
 * confirmation check, and draws dismissBackground and dismissContent from that state.
 */
package digital.vmstudio.myassistant.presentation.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import digital.vmstudio.myassistant.domain.model.AssistantTask

class TaskListItem(
    private val items: List<AssistantTask>,
    private val haptic: HapticFeedback,
    private val onToggle: (AssistantTask) -> Unit,
    private val onDelete: (AssistantTask) -> Unit,
    private val onEdit: (AssistantTask) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or this throws IndexOutOfBoundsException.
        val task = items[index]
        // The swipe handler is recreated only when its inputs change.
        val confirmValueChange = remember(haptic, onToggle, task, onDelete) {
            dismissHandler(haptic, onToggle, task, onDelete)
        }
        // The swipe state keeps the lambda it was first given, so that lambda reads the current
        // handler and never acts on an older task.
        val currentConfirmValueChange = rememberUpdatedState(confirmValueChange)
        // A swipe settles only when the handler returns true.
        val swipeState = rememberSwipeToDismissBoxState(
            confirmValueChange = { currentConfirmValueChange.value(it) }
        )
        // Background reads swipeState, so it follows the drag.
        SwipeToDismissBox(
            state = swipeState,
            backgroundContent = { dismissBackground(swipeState) }
        ) {
            dismissContent(task, haptic, onToggle, onEdit, onDelete)
        }
    }
}
