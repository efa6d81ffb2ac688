/*
 * The home screen: a bottom bar with the first five AssistantTab values, and the content of the
 * chosen tab. Reminders, Notes, Settings and the MCP servers open from More. One form dialog adds
 * and edits records through the first commit's functions, one dialog confirms a delete, and their
 * errors show as the screen's error text.
 */
package digital.vmstudio.myassistant.presentation.home

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import digital.vmstudio.myassistant.data.auth.AuthManager
import digital.vmstudio.myassistant.data.backup.BackupRestoreManager
import digital.vmstudio.myassistant.domain.model.AssistantReminder
import digital.vmstudio.myassistant.domain.model.FinanceSummary
import digital.vmstudio.myassistant.domain.model.MoneyTransaction
import digital.vmstudio.myassistant.domain.repository.AssistantRepository
import digital.vmstudio.myassistant.domain.usecase.ObserveFinanceSummaryUseCase
import digital.vmstudio.myassistant.presentation.assistant.AssistantChatTab
import digital.vmstudio.myassistant.presentation.assistant.ChatSession
import digital.vmstudio.myassistant.presentation.assistant.SettingsDialog
import digital.vmstudio.myassistant.presentation.mcp.McpServersScreen
import digital.vmstudio.myassistant.reminders.ReminderScheduler
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(
    repository: AssistantRepository,
    scheduler: ReminderScheduler,
    restore: BackupRestoreManager,
    authManager: AuthManager,
    session: ChatSession,
    financeSummary: ObserveFinanceSummaryUseCase,
) {
    // The scope is tied to HomeScreen's composition, so any save, delete or backup job launched
    // from it is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // These use remember, not rememberSaveable, so the tab, open dialogs and messages reset if the
    // activity is recreated.
    val tab = remember { mutableStateOf(AssistantTab.HOME) }
    // An AssistantTab value is reused here to pick the add form: TASKS or FINANCE opens one, and
    // any other value shows nothing.
    val dialog = remember { mutableStateOf<AssistantTab?>(null) }
    // editing and deleting hold the record whose edit or delete dialog is open. Null means that
    // dialog is closed.
    val editing = remember { mutableStateOf<EditableItem?>(null) }
    val deleting = remember { mutableStateOf<DeletableItem?>(null) }
    val error = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val mcpOpen = remember { mutableStateOf(false) }
    // A null message becomes an empty string, which hides the error row.
    val onError: (String?) -> Unit = { error.value = it.orEmpty() }

    // remember keeps one flow instance across recompositions, so collectAsState does not restart
    // collection. Each list is empty until its flow first emits.
    val tasks by remember { repository.observeTasks() }.collectAsState(emptyList())
    val transactions by remember { repository.observeTransactions() }.collectAsState(emptyList())
    val reminders by remember { repository.observeReminders() }.collectAsState(emptyList())
    val notes by remember { repository.observeNotes() }.collectAsState(emptyList())
    // The range runs from local midnight on the first day of this month up to, but not including,
    // the same point next month. It is computed once inside remember, so it does not move into a
    // new month while the screen stays composed. The summary shows an all-zero INR value until the
    // first emission.
    val summary by remember {
        val month = LocalDate.now().withDayOfMonth(1)
        val zone = ZoneId.systemDefault()
        financeSummary(
            month.atStartOfDay(zone).toInstant().toEpochMilli(),
            month.plusMonths(1).atStartOfDay(zone).toInstant().toEpochMilli(),
            "INR",
        )
    }.collectAsState(FinanceSummary("INR", 0, 0))

    // The URI is null when the picker is cancelled, and then nothing runs. The launcher is started
    // at the Export backup button with a suggested file name.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let { scope.launch { exportBackupToUri(context, it, restore, status, error) } }
    }
    // The import outcome lands in status, shown on More, or in error, shown above every tab.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { scope.launch { importBackupFromUri(context, it, restore, status, error) } }
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                // Only the first five enum entries get a bar item, so the order of
                // AssistantTab.entries decides the bar. A later tab can be reached only by setting
                // tab directly, as the More buttons do, and while it shows, no bar item is
                // selected.
                AssistantTab.entries.take(5).forEach { item ->
                    NavigationBarItem(
                        selected = tab.value == item,
                        onClick = { tab.value = item },
                        icon = { Text(item.symbol) },
                        label = { Text(item.label) },
                    )
                }
            }
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize().padding(horizontal = 8.dp)) {
            if (error.value.isNotBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(error.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                    TextButton(onClick = { error.value = "" }) { Text("Dismiss") }
                }
            }
            when (tab.value) {
                // Any task whose status is not exactly "COMPLETED" counts as open.
                AssistantTab.HOME -> Overview(tasks.count { it.status != "COMPLETED" }, summary, reminders, notes.size)
                AssistantTab.ASSISTANT -> AssistantChatTab(session, scope)
                AssistantTab.TASKS -> Column {
                    Button(onClick = { dialog.value = AssistantTab.TASKS }) { Text("Add task") }
                    // One snapshot of the list feeds both the row count and the rows.
                    val taskList = tasks
                    // TaskListItem returns a row function. Each lazy item calls it with its
                    // LazyItemScope and its index into taskList.
                    val row = TaskListItem(
                        taskList,
                        LocalHapticFeedback.current,
                        onToggle = { scope.launch { toggleTaskCompleted(repository, it) } },
                        onDelete = { deleting.value = DeletableItem.Task(it) },
                        onEdit = { editing.value = EditableItem.Task(it) },
                    )
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Keying by id keeps each row's item state with its task when the list
                        // reorders or shrinks.
                        items(taskList.size, key = { taskList[it].id }) { row(this, it) }
                    }
                }
                AssistantTab.FINANCE -> MoneyTab(
                    summary,
                    transactions,
                    onAdd = { dialog.value = AssistantTab.FINANCE },
                    onEdit = { editing.value = EditableItem.Transaction(it) },
                    onDelete = { deleting.value = DeletableItem.Transaction(it) },
                )
                // mcpOpen is not reset when the tab changes, so leaving More and coming back shows
                // the MCP screen again until its close callback runs.
                AssistantTab.MORE -> if (mcpOpen.value) {
                    McpServersScreen(session.registry, session.mcpClient) { mcpOpen.value = false }
                } else {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        OutlinedButton(onClick = { tab.value = AssistantTab.REMINDERS }) { Text("Reminders") }
                        OutlinedButton(onClick = { tab.value = AssistantTab.NOTES }) { Text("Notes") }
                        // This only raises the session flag. The dialog itself is composed at the
                        // end of HomeScreen.
                        OutlinedButton(onClick = { session.showSettings.value = true }) { Text("Settings") }
                        OutlinedButton(onClick = { mcpOpen.value = true }) { Text("MCP servers") }
                        OutlinedButton(onClick = { exportLauncher.launch("assistant-backup.json") }) { Text("Export backup") }
                        OutlinedButton(onClick = { importLauncher.launch(arrayOf("application/json")) }) { Text("Import backup") }
                        OutlinedButton(onClick = {
                            scope.launch {
                                // The message comes from asking isSignedIn after signOutFromHome
                                // returns, so a sign-out that leaves the user signed in reports
                                // "Still signed in." The text shares status with the backup
                                // messages.
                                signOutFromHome(authManager, context)
                                status.value = if (authManager.isSignedIn()) "Still signed in." else "Signed out."
                            }
                        }) { Text("Sign out") }
                        if (status.value.isNotBlank()) Text(status.value)
                    }
                }
                AssistantTab.REMINDERS -> LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(reminders, key = { it.id }) { reminder ->
                        Card(modifier = Modifier.fillMaxWidth()) {
                            // The rule is compared case-insensitively. Null or any other value
                            // gives no suffix, so "weekly" shows " · Weekly".
                            val repeat = when (reminder.recurrenceRule?.uppercase()) {
                                "DAILY" -> " · Daily"
                                "WEEKLY" -> " · Weekly"
                                "MONTHLY" -> " · Monthly"
                                else -> ""
                            }
                            with(
                                ReminderCardContent(
                                    reminder,
                                    repeat,
                                    onToggle = { scope.launch { toggleReminderEnabled(it, repository, scheduler) } },
                                    onEdit = { editing.value = EditableItem.Reminder(it) },
                                    onDelete = { deleting.value = DeletableItem.Reminder(it) },
                                ),
                            ) { Content() }
                        }
                    }
                }
                AssistantTab.NOTES -> LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(notes, key = { it.id }) { note ->
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                // The title comes from DeletableItem.Note, so the card and the
                                // delete dialog show the same title.
                                Text(
                                    (if (note.isPinned) "📌 " else "") + DeletableItem.Note(note).title,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Text(note.content, style = MaterialTheme.typography.bodySmall)
                                Row {
                                    TextButton(onClick = { scope.launch { toggleNotePinned(repository, note) } }) {
                                        Text(if (note.isPinned) "Unpin" else "Pin")
                                    }
                                    TextButton(onClick = { editing.value = EditableItem.Note(note) }) { Text("Edit") }
                                    TextButton(onClick = { deleting.value = DeletableItem.Note(note) }) { Text("Delete") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Both add forms launch their save in scope with the error and dialog states. Closing the form
    // is left to the add function, since Save in FormDialog does not close it.
    when (dialog.value) {
        AssistantTab.TASKS -> FormDialog("New task", listOf("Title", "Details", "Priority"), listOf("", "", "NORMAL"), { dialog.value = null }) {
            scope.launch { addTaskFromForm(it, repository, error, dialog) }
        }
        AssistantTab.FINANCE -> FormDialog(
            "New transaction",
            listOf("Amount", "Category", "Note", "Type"),
            listOf("", "", "", "EXPENSE"),
            { dialog.value = null },
        ) { scope.launch { addTransactionFromForm(it, repository, error, dialog) } }
        else -> Unit
    }
    // Edit forms start from the record's current values. An amount of 12345 minor units shows as
    // "123.45". The time uses the same yyyy-MM-dd HH:mm pattern the label asks for, and a null
    // recurrence shows as "none". onClose clears editing, which removes the dialog.
    editing.value?.let { item ->
        val onClose = { editing.value = null }
        when (item) {
            is EditableItem.Task -> FormDialog(
                "Edit task", listOf("Title", "Details", "Priority"),
                listOf(item.task.title, item.task.details, item.task.priority), onClose,
            ) { scope.launch { saveTask(it, repository, item, onError, onClose) } }
            is EditableItem.Transaction -> FormDialog(
                "Edit transaction", listOf("Amount", "Category", "Note", "Type"),
                with(item.transaction) { listOf(formatMinor(amountMinorUnits), category, description, type) }, onClose,
            ) { scope.launch { saveTransaction(it, repository, item, onError, onClose) } }
            is EditableItem.Reminder -> FormDialog(
                "Edit reminder", listOf("Title", "Time (yyyy-MM-dd HH:mm)", "Description", "Repeat (none, daily, weekly, monthly)"),
                with(item.reminder) { listOf(title, formatDateTime(scheduledAtMillis), description, recurrenceRule ?: "none") }, onClose,
            ) { scope.launch { saveReminder(it, item, repository, scheduler, onError, onClose) } }
            is EditableItem.Note -> FormDialog(
                "Edit note", listOf("Title", "Content"), listOf(item.note.title, item.note.content), onClose,
            ) { scope.launch { saveNote(it, repository, item, onError, onClose) } }
        }
    }
    // Confirm launches deleteItem and passes a callback that clears deleting. Cancel or a tap
    // outside clears it at once.
    deleting.value?.let { item ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("Delete ${item.typeName} “${item.title}”?") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { deleteItem(item, repository, scheduler, onError) { deleting.value = null } }
                }) { Text("Confirm delete") }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancel") } },
        )
    }
    // The dialog is composed outside the Scaffold, so it can open over any tab.
    if (session.showSettings.value) SettingsDialog(session)
}

/**
 * Text fields for the given labels; Save hands their values, in label order, to onSave. Cancel or
 * a tap outside calls onDismiss.
 */
@Composable
private fun FormDialog(
    title: String,
    labels: List<String>,
    initial: List<String>,
    onDismiss: () -> Unit,
    onSave: (List<String>) -> Unit,
) {
    // The remember keys are compared by equality. A new but equal initial list, built on each
    // recomposition, keeps the typed edits, while a different title or initial values start fresh.
    // initial must hold at least as many entries as labels, since each label indexes values.
    val values = remember(title, initial) { initial.toMutableStateList() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                labels.forEachIndexed { index, label ->
                    OutlinedTextField(values[index], { values[index] = it }, label = { Text(label) }, singleLine = true)
                }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(values.toList()) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun Overview(
    openTasks: Int,
    summary: FinanceSummary,
    reminders: List<AssistantReminder>,
    noteCount: Int,
) {
    // Only enabled reminders strictly in the future count, and the earliest one wins. The current
    // time is read at each composition, so a passed reminder drops out only on the next
    // recomposition.
    val next = reminders.filter { it.isEnabled && it.scheduledAtMillis > System.currentTimeMillis() }
        .minByOrNull { it.scheduledAtMillis }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Overview", style = MaterialTheme.typography.titleLarge)
        Text("Open tasks: $openTasks")
        // formatMinor places the decimal point two digits from the right. For example, 150000
        // shows as "1500.00" and a net of -250 shows as "-2.50".
        Text(
            "This month: income ₹${formatMinor(summary.incomeMinorUnits)} · expense " +
                "₹${formatMinor(summary.expenseMinorUnits)} · net ₹${formatMinor(summary.netMinorUnits)}",
        )
        Text(next?.let { "Next reminder: ${it.title} at ${formatDateTime(it.scheduledAtMillis)}" } ?: "No upcoming reminders")
        Text("Notes: $noteCount")
    }
}

@Composable
private fun MoneyTab(
    summary: FinanceSummary,
    transactions: List<MoneyTransaction>,
    onAdd: () -> Unit,
    onEdit: (MoneyTransaction) -> Unit,
    onDelete: (MoneyTransaction) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text("This month (INR)", fontWeight = FontWeight.SemiBold)
                Text("Income ₹${formatMinor(summary.incomeMinorUnits)}")
                Text("Expense ₹${formatMinor(summary.expenseMinorUnits)}")
                Text("Net ₹${formatMinor(summary.netMinorUnits)}")
            }
        }
        Button(onClick = onAdd) { Text("Add transaction") }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(transactions, key = { it.id }) { tx ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            // The amount is shown with the rupee sign whatever the transaction's
                            // own currency field might be.
                            Text("${tx.type} ₹${formatMinor(tx.amountMinorUnits)}", fontWeight = FontWeight.SemiBold)
                            Text(
                                listOf(tx.category, tx.description, formatDateTime(tx.occurredAtMillis))
                                    .filter { it.isNotBlank() }.joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        TextButton(onClick = { onEdit(tx) }) { Text("Edit") }
                        TextButton(onClick = { onDelete(tx) }) { Text("Delete") }
                    }
                }
            }
        }
    }
}
