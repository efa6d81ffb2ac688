package digital.vmstudio.myassistant.data.repository

import digital.vmstudio.myassistant.data.local.AppDatabase
import digital.vmstudio.myassistant.domain.model.AssistantChatMessage
import digital.vmstudio.myassistant.domain.model.AssistantNote
import digital.vmstudio.myassistant.domain.model.AssistantReminder
import digital.vmstudio.myassistant.domain.model.AssistantTask
import digital.vmstudio.myassistant.domain.model.MoneyTransaction
import digital.vmstudio.myassistant.domain.repository.AssistantRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomAssistantRepository(
    private val database: AppDatabase,
) : AssistantRepository {
    /**
     * The outer map is Flow.map and the inner one is List.map, so every list the DAO emits is
     * converted again in full, and an empty list stays empty.
     */
    override fun observeTasks(): Flow<List<AssistantTask>> =
        database.taskDao().observeTasks().map { entities -> entities.map { it.toDomain() } }

    override fun observeOpenTasks(): Flow<List<AssistantTask>> =
        database.taskDao().observeOpenTasks().map { entities -> entities.map { it.toDomain() } }

    override suspend fun getTask(id: String): AssistantTask? =
        database.taskDao().getTask(id)?.toDomain()

    override suspend fun addTask(task: AssistantTask) {
        database.taskDao().insertTask(task.toEntity())
    }

    /**
     * The whole task is converted, so every field of the passed object goes to the DAO, not only
     * the fields that changed.
     */
    override suspend fun updateTask(task: AssistantTask) {
        database.taskDao().updateTask(task.toEntity())
    }

    /**
     * Deletion goes by id alone, with no lookup first, so what happens for an unknown id is up to
     * the DAO.
     */
    override suspend fun deleteTask(id: String) {
        database.taskDao().deleteTask(id)
    }

    override fun observeTransactions(): Flow<List<MoneyTransaction>> =
        database.financialTransactionDao().observeTransactions().map { entities -> entities.map { it.toDomain() } }

    /**
     * Both bounds pass through unchanged, so any rule about the window's edges is applied by the
     * DAO query, not here.
     */
    override fun observeTransactionsBetween(startInclusive: Long, endExclusive: Long): Flow<List<MoneyTransaction>> =
        database.financialTransactionDao().observeTransactionsBetween(startInclusive, endExclusive).map { entities ->
            entities.map { it.toDomain() }
        }

    /**
     * The total is returned as the DAO's own Long flow with no mapping, unlike the list reads, and
     * the currency code is forwarded untouched.
     */
    override fun observeExpenseTotal(startInclusive: Long, endExclusive: Long, currencyCode: String): Flow<Long> =
        database.financialTransactionDao().observeExpenseTotal(startInclusive, endExclusive, currencyCode)

    override fun observeIncomeTotal(startInclusive: Long, endExclusive: Long, currencyCode: String): Flow<Long> =
        database.financialTransactionDao().observeIncomeTotal(startInclusive, endExclusive, currencyCode)

    override suspend fun addTransaction(transaction: MoneyTransaction) {
        database.financialTransactionDao().insertTransaction(transaction.toEntity())
    }

    override suspend fun updateTransaction(transaction: MoneyTransaction) {
        database.financialTransactionDao().updateTransaction(transaction.toEntity())
    }

    override suspend fun deleteTransaction(id: String) {
        database.financialTransactionDao().deleteTransaction(id)
    }

    override fun observeReminders(): Flow<List<AssistantReminder>> =
        database.reminderDao().observeReminders().map { entities -> entities.map { it.toDomain() } }

    override fun observeEnabledReminders(): Flow<List<AssistantReminder>> =
        database.reminderDao().observeEnabledReminders().map { entities -> entities.map { it.toDomain() } }

    override suspend fun getReminder(id: String): AssistantReminder? =
        database.reminderDao().getReminder(id)?.toDomain()

    override suspend fun addReminder(reminder: AssistantReminder) {
        database.reminderDao().insertReminder(reminder.toEntity())
    }

    override suspend fun updateReminder(reminder: AssistantReminder) {
        database.reminderDao().updateReminder(reminder.toEntity())
    }

    override suspend fun deleteReminder(id: String) {
        database.reminderDao().deleteReminder(id)
    }

    override fun observeChatMessages(): Flow<List<AssistantChatMessage>> =
        database.chatMessageDao().observeMessages().map { entities -> entities.map { it.toDomain() } }

    override suspend fun addChatMessage(message: AssistantChatMessage) {
        database.chatMessageDao().insertMessage(message.toEntity())
    }

    /**
     * Every chat message is removed in one DAO call; chat has no per-id delete in this class.
     */
    override suspend fun clearChatHistory() {
        database.chatMessageDao().deleteAllMessages()
    }

    override fun observeNotes(): Flow<List<AssistantNote>> =
        database.noteDao().observeNotes().map { entities -> entities.map { it.toDomain() } }

    /**
     * The query string is passed as given, with no trimming or wildcards added, so matching rules
     * come from the DAO's search.
     */
    override fun searchNotes(query: String): Flow<List<AssistantNote>> =
        database.noteDao().searchNotes(query).map { entities -> entities.map { it.toDomain() } }

    override suspend fun getNote(id: String): AssistantNote? =
        database.noteDao().getNote(id)?.toDomain()

    override suspend fun addNote(note: AssistantNote) {
        database.noteDao().insertNote(note.toEntity())
    }

    override suspend fun updateNote(note: AssistantNote) {
        database.noteDao().updateNote(note.toEntity())
    }

    override suspend fun deleteNote(id: String) {
        database.noteDao().deleteNote(id)
    }
}
