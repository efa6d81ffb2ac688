/*
 * One-shot reads and upserts over all record tables, for the repository's list, record and
 * schedule calls. A null status or type filter matches every row; upserts replace by id; the
 * update queries return how many rows they changed.
 */
package digital.vmstudio.myassistant.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import digital.vmstudio.myassistant.data.local.entity.ChatMessageEntity
import digital.vmstudio.myassistant.data.local.entity.FinancialTransactionEntity
import digital.vmstudio.myassistant.data.local.entity.NoteEntity
import digital.vmstudio.myassistant.data.local.entity.ReminderEntity
import digital.vmstudio.myassistant.data.local.entity.TaskEntity

@Dao
interface AssistantPersistenceDao {
    /**
     * Any status other than the exact text 'COMPLETED' counts as open.
     */
    @Query("SELECT * FROM tasks WHERE status != 'COMPLETED' ORDER BY createdAtMillis DESC")
    suspend fun getOpenTasks(): List<TaskEntity>

    /**
     * Binding null to :status makes the first test true for every row, so getTasks(null, 20)
     * returns the 20 newest tasks of any status; a limit of 0 returns none.
     */
    @Query("SELECT * FROM tasks WHERE :status IS NULL OR status = :status ORDER BY createdAtMillis DESC LIMIT :limit")
    suspend fun getTasks(status: String?, limit: Int): List<TaskEntity>

    @Upsert
    suspend fun upsertTask(task: TaskEntity)

    /**
     * Returns 0 when no task has this id; an already completed task still counts as 1 changed row,
     * because SQLite counts rows matched, not rows whose value differed.
     */
    @Query("UPDATE tasks SET status = 'COMPLETED' WHERE taskId = :taskId")
    suspend fun markTaskDone(taskId: String): Int

    @Query(
        "SELECT * FROM financial_transactions WHERE :type IS NULL OR type = :type " +
            "ORDER BY occurredAtMillis DESC LIMIT :limit"
    )
    suspend fun getFinancialTransactions(type: String?, limit: Int): List<FinancialTransactionEntity>

    @Upsert
    suspend fun upsertFinancialTransaction(transaction: FinancialTransactionEntity)

    /**
     * Null when no transaction has this id.
     */
    @Query("SELECT * FROM financial_transactions WHERE transactionId = :transactionId")
    suspend fun getFinancialTransaction(transactionId: String): FinancialTransactionEntity?

    @Query("SELECT * FROM reminders WHERE :includeDisabled OR isEnabled = 1 ORDER BY createdAtMillis DESC LIMIT :limit")
    suspend fun getReminders(includeDisabled: Boolean, limit: Int): List<ReminderEntity>

    /**
     * Room's upsert inserts the row, or updates the existing one when its primary key is already
     * taken.
     */
    @Upsert
    suspend fun upsertReminder(reminder: ReminderEntity)

    /**
     * Room binds the Boolean as 1 or 0, matching the isEnabled = 1 test in getReminders.
     */
    @Query("UPDATE reminders SET isEnabled = :enabled, updatedAtMillis = :updatedAtMillis WHERE reminderId = :reminderId")
    suspend fun setReminderEnabled(reminderId: String, enabled: Boolean, updatedAtMillis: Long): Int

    /**
     * isPinned DESC puts pinned notes first, newest first within each group.
     */
    @Query("SELECT * FROM notes ORDER BY isPinned DESC, createdAtMillis DESC LIMIT :limit")
    suspend fun getNotes(limit: Int): List<NoteEntity>

    @Upsert
    suspend fun upsertNote(note: NoteEntity)

    @Query("DELETE FROM notes WHERE noteId = :noteId")
    suspend fun deleteNote(noteId: String): Int

    /**
     * The inner query keeps the newest :limit messages and the outer one puts them back in time
     * order: a limit of 3 over messages at 1, 2, 3, 4, 5 gives 3, 4, 5.
     */
    @Query("SELECT * FROM (SELECT * FROM chat_messages ORDER BY createdAtMillis DESC LIMIT :limit) ORDER BY createdAtMillis ASC")
    suspend fun getRecentMessages(limit: Int): List<ChatMessageEntity>

    @Upsert
    suspend fun upsertMessage(message: ChatMessageEntity)
}
