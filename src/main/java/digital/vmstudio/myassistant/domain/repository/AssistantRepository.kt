/*
 * Declares the data-access contract for transactions, notes, tasks, reminders and chat messages.
 * Observe functions return Flows that callers collect for lists or totals. Suspend functions do
 * single reads, inserts, updates and deletes, and must run inside a coroutine. The interface
 * imposes no call order.
 */
package digital.vmstudio.myassistant.domain.repository

import digital.vmstudio.myassistant.domain.model.AssistantChatMessage
import digital.vmstudio.myassistant.domain.model.AssistantNote
import digital.vmstudio.myassistant.domain.model.AssistantReminder
import digital.vmstudio.myassistant.domain.model.AssistantTask
import digital.vmstudio.myassistant.domain.model.MoneyTransaction
import kotlinx.coroutines.flow.Flow

interface AssistantRepository {
    fun observeTransactions(): Flow<List<MoneyTransaction>>
    fun observeNotes(): Flow<List<AssistantNote>>
    fun observeTasks(): Flow<List<AssistantTask>>
    fun observeOpenTasks(): Flow<List<AssistantTask>>
    fun observeReminders(): Flow<List<AssistantReminder>>
    fun observeEnabledReminders(): Flow<List<AssistantReminder>>
    /**
     * The bounds are named as a half-open window, so adjacent windows such as [0, 1000) and [1000,
     * 2000) can be queried without counting a boundary instant twice.
     */
    fun observeTransactionsBetween(startInclusive: Long, endExclusive: Long): Flow<List<MoneyTransaction>>
    /**
     * The emitted total may be null, so callers must turn it into a number before doing arithmetic
     * such as income minus expense; currency defaults to INR.
     */
    fun observeIncomeTotal(
        startInclusive: Long,
        endExclusive: Long,
        currencyCode: String = "INR",
    ): Flow<Long?>
    fun observeExpenseTotal(
        startInclusive: Long,
        endExclusive: Long,
        currencyCode: String = "INR",
    ): Flow<Long?>
    fun searchNotes(query: String): Flow<List<AssistantNote>>
    fun observeChatMessages(): Flow<List<AssistantChatMessage>>
    /**
     * These by-id lookups return a nullable result, so the caller must handle an id with no
     * matching record.
     */
    suspend fun getTask(id: String): AssistantTask?
    suspend fun getReminder(id: String): AssistantReminder?
    suspend fun getNote(id: String): AssistantNote?
    suspend fun addTransaction(transaction: MoneyTransaction)
    suspend fun addNote(note: AssistantNote)
    suspend fun addTask(task: AssistantTask)
    suspend fun addReminder(reminder: AssistantReminder)
    suspend fun updateTransaction(transaction: MoneyTransaction)
    suspend fun updateTask(task: AssistantTask)
    suspend fun updateReminder(reminder: AssistantReminder)
    suspend fun deleteTransaction(id: String)
    suspend fun updateNote(note: AssistantNote)
    suspend fun deleteNote(id: String)
    suspend fun deleteTask(id: String)
    suspend fun deleteReminder(id: String)
    suspend fun addChatMessage(message: AssistantChatMessage)
    suspend fun clearChatHistory()

    /**
     * One-shot reads and writes for callers outside a Flow: a null status or type lists every
     * record, upserts replace a record with the same id, and the Boolean results tell whether a
     * record was changed.
     */
    suspend fun getOpenTasks(): List<AssistantTask>
    suspend fun listTasks(status: String?, limit: Int): List<AssistantTask>
    suspend fun upsertTask(task: AssistantTask)
    suspend fun markTaskDone(taskId: String): Boolean
    suspend fun listTransactions(type: String?, limit: Int): List<MoneyTransaction>
    suspend fun getRecentTransactions(limit: Int): List<MoneyTransaction>
    suspend fun recordTransaction(transaction: MoneyTransaction)
    suspend fun getTransaction(transactionId: String): MoneyTransaction?
    suspend fun listReminders(includeDisabled: Boolean, limit: Int): List<AssistantReminder>
    suspend fun scheduleReminder(reminder: AssistantReminder)
    suspend fun setReminderEnabled(reminderId: String, enabled: Boolean): Boolean
    suspend fun listNotes(limit: Int): List<AssistantNote>
    suspend fun saveNote(note: AssistantNote)
    suspend fun getRecentMessages(limit: Int): List<AssistantChatMessage>
    suspend fun appendMessage(message: AssistantChatMessage)
}
