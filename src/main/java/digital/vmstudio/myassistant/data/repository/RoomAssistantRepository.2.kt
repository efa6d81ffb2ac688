package digital.vmstudio.myassistant.data.repository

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

/**
 * Room implementation for assistant-owned entity storage.
 */
class RoomAssistantRepository(private val persistence: AssistantPersistenceDao) : AssistantRepository {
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
  override suspend fun deleteNote(noteId: String): Boolean = persistence.deleteNote(noteId) > 0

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
