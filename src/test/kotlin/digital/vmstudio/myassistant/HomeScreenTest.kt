/*
 * The start, the Tasks tab and the Money tab, driven through MainActivity's screen.
 */
package digital.vmstudio.myassistant

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.swipe
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Drives MainActivity's Home, Tasks and Money tabs under Robolectric, with StandInsRule started
 * first by the rule chain. The tests go through the screen like a user and check the shown text
 * after each step. They read the repository where the stored result matters: the task test checks
 * the saved title and the final empty list.
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val standIns = StandInsRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIns).around(compose)

    private val repository get() = standIns.app.assistantRepository

    @Test
    fun startShowsTabsAndOverview() {
        listOf("Home", "AI", "Tasks", "Money", "More").forEach { compose.onNodeWithText(it).assertExists() }
        // A fresh store starts with no open tasks.
        compose.waitForText("Open tasks: 0")
        compose.click("More")
        compose.onNodeWithText("Export backup").assertExists()
        compose.click("AI")
        compose.onNodeWithText("Clear chat").assertExists()
    }

    @Test
    fun tasksAddToggleEditDelete() {
        compose.click("Tasks")
        compose.click("Add task")
        // Saving an empty form shows the title error.
        compose.save()
        compose.waitForText("Enter a task title.")
        compose.click("Add task")
        compose.fillForm("Title" to "Buy milk", "Priority" to "high")
        compose.save()
        // The priority typed as high is shown as HIGH.
        compose.waitForText("Priority: HIGH · Open")
        compose.onNode(isToggleable()).performClick()
        compose.waitForText("Priority: HIGH · Done")
        // The swipe runs along the row's vertical centre, from 20 px inside the left edge to 20 px
        // inside the right, over 300 ms. A start-to-end swipe toggles, so the done task reopens.
        val rowY = compose.onNodeWithText("Buy milk").fetchSemanticsNode().boundsInRoot.center.y
        compose.onRoot().performTouchInput { swipe(Offset(20f, rowY), Offset(width - 20f, rowY), 300) }
        compose.waitForText("Priority: HIGH · Open")
        compose.click("Edit")
        compose.fillForm("Title" to "Buy oat milk")
        compose.save()
        // Waits up to 15 seconds for the edit to reach the repository as the only task.
        compose.waitUntil(15_000) { runBlocking { repository.observeTasks().first() }.map { it.title } == listOf("Buy oat milk") }
        compose.waitForText("Priority: HIGH · Open")
        compose.click("Delete")
        compose.click("Confirm delete")
        compose.waitForGone("Buy oat milk")
        assertEquals(0, runBlocking { repository.observeTasks().first() }.size)
    }

    @Test
    fun moneyAddSummaryRefuseEditDelete() {
        compose.click("Money")
        compose.click("Add transaction")
        compose.fillForm("Amount" to "12.5", "Category" to "Food", "Note" to "lunch")
        compose.save()
        compose.waitForText("EXPENSE ₹12.50")
        // With only the 12.50 expense, the net is its negative.
        compose.waitForText("Net ₹-12.50")
        compose.onNodeWithText("Expense ₹12.50").assertExists()
        compose.click("Add transaction")
        compose.fillForm("Amount" to "1.234", "Category" to "Food")
        compose.save()
        // An amount with three decimals is refused.
        compose.waitForText("Rounding necessary")
        compose.click("Add transaction")
        compose.fillForm("Amount" to "100", "Category" to "Salary", "Type" to "income")
        compose.save()
        // 100.00 income less the 12.50 expense gives 87.50.
        compose.waitForText("Net ₹87.50")
        compose.waitForText("INCOME ₹100.00")
        // Index 1 picks the second Edit button, which here belongs to the expense, as the next
        // wait confirms.
        compose.onAllNodesWithText("Edit")[1].performClick()
        compose.fillForm("Amount" to "20")
        compose.save()
        compose.waitForText("EXPENSE ₹20.00")
        compose.onAllNodesWithText("Delete")[1].performClick()
        compose.click("Confirm delete")
        // With the expense gone only the 100.00 income counts, and no EXPENSE row remains.
        compose.waitForText("Net ₹100.00")
        compose.onAllNodesWithText("EXPENSE", substring = true).assertCountEquals(0)
    }
}
