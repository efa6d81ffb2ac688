/*
 * Room implementation of AssistantRepository: the observe, add, update and delete calls go to the
 * per-record DAOs of AppDatabase, the list, record and schedule calls to its AssistantPersistenceDao.
 */
package digital.vmstudio.myassistant.data.repository

import digital.vmstudio.myassistant.data.local.AppDatabase
import digital.vmstudio.myassistant.data.local.AssistantPersistenceDao
import digital.vmstudio.myassistant.data.local.entity.ChatMessageEntity
import digital.vmstudio.myassistant.data.local.entity.FinancialTransactionEntity
import digital.vmstudio.myassistant.data.local.entity.NoteEntity
import digital.vmstudio.myassistant.data.local.entity.ReminderEntity
import digital.vmstudio.myassistant.data.local.entity.TaskEntity
import digital.vmstudio.myassistant.domain.model.AssistantChatMessage
import digital.vmstudio.myassistant.domain.model.AssistantNote
import digital.vmstudio.myassistant.domain.model.AssistantReminder
import digital.vmstudio.myassistant.domain.model.AssistantTask
import digital.vmstudio.myassistant.domain.model.MoneyTransaction
import digital.vmstudio.myassistant.domain.repository.AssistantRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Room implementation for assistant-owned entity storage.
 */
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
    override fun observeExpenseTotal(startInclusive: Long, endExclusive: Long, currencyCode: String): Flow<Long?> =
        database.financialTransactionDao().observeExpenseTotal(startInclusive, endExclusive, currencyCode)

    override fun observeIncomeTotal(startInclusive: Long, endExclusive: Long, currencyCode: String): Flow<Long?> =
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

    private val persistence: AssistantPersistenceDao
        get() = database.assistantPersistenceDao()

  /**
   * Open tasks come from their own DAO query, while listTasks passes its status filter, which may
   * be null, and its limit straight to the DAO.
   */
  override suspend fun getOpenTasks(): List<AssistantTask> = persistence.getOpenTasks().map(TaskEntity::toDomain)
  override suspend fun listTasks(status: String?, limit: Int): List<AssistantTask> = persistence.getTasks(status, limit).map(TaskEntity::toDomain)
  override suspend fun upsertTask(task: AssistantTask) = persistence.upsertTask(task.toEntity())
  /**
   * A count of zero or below becomes false, and anything above zero becomes true.
   */
  override suspend fun markTaskDone(taskId: String): Boolean = persistence.markTaskDone(taskId) > 0

  override suspend fun listTransactions(type: String?, limit: Int): List<MoneyTransaction> =
    persistence.getFinancialTransactions(type, limit).map(FinancialTransactionEntity::toDomain)
  /**
   * This makes no query of its own. It returns whatever listTransactions gives for a null type and
   * the same limit.
   */
  override suspend fun getRecentTransactions(limit: Int): List<MoneyTransaction> =
    listTransactions(type = null, limit = limit)
  override suspend fun recordTransaction(transaction: MoneyTransaction) =
    persistence.upsertFinancialTransaction(transaction.toEntity())
  /**
   * A null from the DAO is passed on as null rather than mapped.
   */
  override suspend fun getTransaction(transactionId: String): MoneyTransaction? =
    persistence.getFinancialTransaction(transactionId)?.toDomain()

  override suspend fun listReminders(includeDisabled: Boolean, limit: Int): List<AssistantReminder> =
    persistence.getReminders(includeDisabled, limit).map(ReminderEntity::toDomain)
  override suspend fun scheduleReminder(reminder: AssistantReminder) = persistence.upsertReminder(reminder.toEntity())
  /**
   * The time of this call is passed alongside the flag, because the DAO takes a millisecond time
   * here and the reminder object is not involved.
   */
  override suspend fun setReminderEnabled(reminderId: String, enabled: Boolean): Boolean =
    persistence.setReminderEnabled(reminderId, enabled, System.currentTimeMillis()) > 0

  override suspend fun listNotes(limit: Int): List<AssistantNote> =
    persistence.getNotes(limit).map(NoteEntity::toDomain)
  override suspend fun saveNote(note: AssistantNote) = persistence.upsertNote(note.toEntity())

  override suspend fun getRecentMessages(limit: Int): List<AssistantChatMessage> =
    persistence.getRecentMessages(limit).map(ChatMessageEntity::toDomain)
  override suspend fun appendMessage(message: AssistantChatMessage) =
    persistence.upsertMessage(message.toEntity())
}

/**
 * All mappers pass fields by position. Swapping two neighbours of the same type, such as
 * createdAtMillis and updatedAtMillis or title and details, would still compile but would store
 * the values in each other's places.
 */
private fun TaskEntity.toDomain() = AssistantTask(taskId, title, details, status, priority, dueAtMillis, createdAtMillis, updatedAtMillis)
private fun AssistantTask.toEntity() = TaskEntity(id, title, details, status, priority, dueAtMillis, createdAtMillis, updatedAtMillis)
private fun FinancialTransactionEntity.toDomain() = MoneyTransaction(transactionId, type, amountMinorUnits, currencyCode, category, description, paymentMethod, occurredAtMillis, createdAtMillis)
/**
 * The amount stays in minor units both ways, with no currency conversion or rounding.
 */
private fun MoneyTransaction.toEntity() = FinancialTransactionEntity(id, type, amountMinorUnits, currencyCode, category, description, paymentMethod, occurredAtMillis, createdAtMillis)
private fun ReminderEntity.toDomain() = AssistantReminder(reminderId, title, description, scheduledAtMillis, recurrenceRule, isEnabled, createdAtMillis, updatedAtMillis)
private fun AssistantReminder.toEntity() = ReminderEntity(id, title, description, scheduledAtMillis, recurrenceRule, isEnabled, createdAtMillis, updatedAtMillis)
private fun NoteEntity.toDomain() = AssistantNote(noteId, title, content, isPinned, createdAtMillis, updatedAtMillis)
private fun AssistantNote.toEntity() = NoteEntity(id, title, content, isPinned, createdAtMillis, updatedAtMillis)
/**
 * A chat message maps only its id, role, content and creation time.
 */
private fun ChatMessageEntity.toDomain() = AssistantChatMessage(messageId, role, content, createdAtMillis)
private fun AssistantChatMessage.toEntity() = ChatMessageEntity(id, role, content, createdAtMillis)
