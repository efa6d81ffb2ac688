/*
 * The app's Room database: the five record tables and the DAOs that RoomAssistantRepository calls.
 * build opens the one database file the app keeps.
 */
package digital.vmstudio.myassistant.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import digital.vmstudio.myassistant.data.local.entity.ChatMessageEntity
import digital.vmstudio.myassistant.data.local.entity.FinancialTransactionEntity
import digital.vmstudio.myassistant.data.local.entity.NoteEntity
import digital.vmstudio.myassistant.data.local.entity.ReminderEntity
import digital.vmstudio.myassistant.data.local.entity.TaskEntity

/**
 * Any change to an entity's columns needs this version raised along with a migration, since the
 * builder below registers none; exportSchema false means Room writes no schema file at build time.
 */
@Database(
    entities = [
        TaskEntity::class,
        FinancialTransactionEntity::class,
        ReminderEntity::class,
        NoteEntity::class,
        ChatMessageEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun taskDao(): TaskDao
    abstract fun financialTransactionDao(): FinancialTransactionDao
    abstract fun reminderDao(): ReminderDao
    abstract fun noteDao(): NoteDao
    abstract fun chatMessageDao(): ChatMessageDao
    /**
     * This DAO works over the same tables as the per-type DAOs above, so Room's Flows from those
     * DAOs re-emit after writes made through it.
     */
    abstract fun assistantPersistenceDao(): AssistantPersistenceDao

    companion object {
        /**
         * Passing applicationContext keeps the database from holding an activity. Each call opens
         * a separate instance on the same file, which is why AssistantApplication builds it
         * lazily, once.
         */
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "assistant.db").build()
    }
}
