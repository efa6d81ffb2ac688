/*
 * The Room DAOs behind RoomAssistantRepository, one per record type plus the chat log. Lists come
 * newest first (notes: pinned first), chat messages oldest first. Money totals sum minor units of
 * one type and currency over the half-open window startInclusive <= occurredAtMillis < endExclusive
 * and emit null when nothing matches.
 */
package digital.vmstudio.myassistant.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import digital.vmstudio.myassistant.data.local.entity.ChatMessageEntity
import digital.vmstudio.myassistant.data.local.entity.FinancialTransactionEntity
import digital.vmstudio.myassistant.data.local.entity.NoteEntity
import digital.vmstudio.myassistant.data.local.entity.ReminderEntity
import digital.vmstudio.myassistant.data.local.entity.TaskEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TaskDao {
    /**
     * Room re-emits the whole list each time the tasks table changes, whichever DAO made the
     * change.
     */
    @Query("SELECT * FROM tasks ORDER BY createdAtMillis DESC")
    fun observeTasks(): Flow<List<TaskEntity>>

    @Query("SELECT * FROM tasks WHERE status != 'COMPLETED' ORDER BY createdAtMillis DESC")
    fun observeOpenTasks(): Flow<List<TaskEntity>>

    /**
     * Null when no task has this id.
     */
    @Query("SELECT * FROM tasks WHERE taskId = :id")
    suspend fun getTask(id: String): TaskEntity?

    @Insert
    suspend fun insertTask(task: TaskEntity)

    /**
     * Matches the row by primary key and changes nothing when no row has it.
     */
    @Update
    suspend fun updateTask(task: TaskEntity)

    /**
     * Deleting an id that is not there is not an error.
     */
    @Query("DELETE FROM tasks WHERE taskId = :id")
    suspend fun deleteTask(id: String)
}

@Dao
interface FinancialTransactionDao {
    @Query("SELECT * FROM financial_transactions ORDER BY occurredAtMillis DESC")
    fun observeTransactions(): Flow<List<FinancialTransactionEntity>>

    @Query(
        "SELECT * FROM financial_transactions WHERE occurredAtMillis >= :startInclusive " +
            "AND occurredAtMillis < :endExclusive ORDER BY occurredAtMillis DESC"
    )
    /**
     * With adjacent windows, such as the start of one month to the start of the next, a
     * transaction at exactly the boundary falls only into the later window, so no row is counted
     * twice.
     */
    fun observeTransactionsBetween(startInclusive: Long, endExclusive: Long): Flow<List<FinancialTransactionEntity>>

    @Query(
        "SELECT SUM(amountMinorUnits) FROM financial_transactions WHERE type = 'EXPENSE' AND currencyCode = " +
            ":currencyCode AND occurredAtMillis >= :startInclusive AND occurredAtMillis < :endExclusive"
    )
    /**
     * Rows in any other currency never join this sum, so with USD a value of 1250 means 12.50
     * dollars. SUM over no rows is SQL NULL, which is where the null emission comes from.
     */
    fun observeExpenseTotal(startInclusive: Long, endExclusive: Long, currencyCode: String): Flow<Long?>

    @Query(
        "SELECT SUM(amountMinorUnits) FROM financial_transactions WHERE type = 'INCOME' AND currencyCode = " +
            ":currencyCode AND occurredAtMillis >= :startInclusive AND occurredAtMillis < :endExclusive"
    )
    /**
     * Same window and currency rules as the expense total, applied to 'INCOME' rows; any other
     * type counts in neither sum.
     */
    fun observeIncomeTotal(startInclusive: Long, endExclusive: Long, currencyCode: String): Flow<Long?>

    @Insert
    suspend fun insertTransaction(transaction: FinancialTransactionEntity)

    @Update
    suspend fun updateTransaction(transaction: FinancialTransactionEntity)

    @Query("DELETE FROM financial_transactions WHERE transactionId = :id")
    suspend fun deleteTransaction(id: String)
}

@Dao
interface ReminderDao {
    @Query("SELECT * FROM reminders ORDER BY createdAtMillis DESC")
    fun observeReminders(): Flow<List<ReminderEntity>>

    /**
     * Room stores the Boolean isEnabled as 1 or 0, so this matches enabled reminders only.
     */
    @Query("SELECT * FROM reminders WHERE isEnabled = 1 ORDER BY createdAtMillis DESC")
    fun observeEnabledReminders(): Flow<List<ReminderEntity>>

    @Query("SELECT * FROM reminders WHERE reminderId = :id")
    suspend fun getReminder(id: String): ReminderEntity?

    @Insert
    suspend fun insertReminder(reminder: ReminderEntity)

    @Update
    suspend fun updateReminder(reminder: ReminderEntity)

    @Query("DELETE FROM reminders WHERE reminderId = :id")
    suspend fun deleteReminder(id: String)
}

@Dao
interface NoteDao {
    /**
     * 1 for pinned sorts before 0, so pinned notes lead, each group newest first.
     */
    @Query("SELECT * FROM notes ORDER BY isPinned DESC, createdAtMillis DESC")
    fun observeNotes(): Flow<List<NoteEntity>>

    @Query(
        "SELECT * FROM notes WHERE title LIKE '%' || :query || '%' OR content LIKE '%' || :query || '%' " +
            "ORDER BY isPinned DESC, createdAtMillis DESC"
    )
    /**
     * The query is pasted into a LIKE pattern, so an empty query matches every note and % or _
     * typed in it act as wildcards; SQLite's LIKE ignores case for ASCII letters only.
     */
    fun searchNotes(query: String): Flow<List<NoteEntity>>

    @Query("SELECT * FROM notes WHERE noteId = :id")
    suspend fun getNote(id: String): NoteEntity?

    @Insert
    suspend fun insertNote(note: NoteEntity)

    @Update
    suspend fun updateNote(note: NoteEntity)

    @Query("DELETE FROM notes WHERE noteId = :id")
    suspend fun deleteNote(id: String)
}

@Dao
interface ChatMessageDao {
    /**
     * Ascending, unlike the other lists, so the oldest message comes first, as the chat shows it.
     */
    @Query("SELECT * FROM chat_messages ORDER BY createdAtMillis ASC")
    fun observeMessages(): Flow<List<ChatMessageEntity>>

    @Insert
    suspend fun insertMessage(message: ChatMessageEntity)

    /**
     * Removes every row; there is no filter.
     */
    @Query("DELETE FROM chat_messages")
    suspend fun deleteAllMessages()
}
