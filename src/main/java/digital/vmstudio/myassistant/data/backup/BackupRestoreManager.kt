/*
 * Writes the repository's tasks, transactions, reminders and notes into one indented UTF-8 JSON
 * document, and reads such a document back. Export takes one snapshot of each repository flow with
 * first(). It builds a root object with a small header and four arrays, then writes it to the
 * caller's stream. Import reads the whole stream and rejects a payload whose "app" field does not
 * match. It then adds only the records whose ids are not already stored and returns how many of
 * each type it added. Both directions run on Dispatchers.IO.
 */
package digital.vmstudio.myassistant.data.backup

import digital.vmstudio.myassistant.domain.model.AssistantNote
import digital.vmstudio.myassistant.domain.model.AssistantReminder
import digital.vmstudio.myassistant.domain.model.AssistantTask
import digital.vmstudio.myassistant.domain.model.MoneyTransaction
import digital.vmstudio.myassistant.domain.repository.AssistantRepository
import java.io.BufferedWriter
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The JSON keys written by exportBackup are the same ones importBackup reads, so renaming a key on
 * one side alone breaks round-tripping.
 */
class BackupRestoreManager(
    private val repository: AssistantRepository
) {
    companion object {
        /**
         * Written as the "version" field of every export.
         */
        const val BACKUP_VERSION = 1
    }

    /**
     * Each list is the first value its flow emits, and the four flows are read one after another.
     */
    suspend fun exportBackup(outputStream: OutputStream) = withContext(Dispatchers.IO) {
        val tasks = repository.observeTasks().first()
        val transactions = repository.observeTransactions().first()
        val reminders = repository.observeReminders().first()
        val notes = repository.observeNotes().first()

        val root = JSONObject().apply {
            put("version", BACKUP_VERSION)
            put("app", "digital.vmstudio.myassistant")
            put("exported_at_epoch_millis", System.currentTimeMillis())
        }

        val tasksArray = JSONArray().apply {
            tasks.forEach { task ->
                put(JSONObject().apply {
                    put("id", task.id)
                    put("title", task.title)
                    put("details", task.details)
                    put("status", task.status)
                    put("priority", task.priority)
                    // Nullable fields are left out rather than written as JSON null, so import
                    // uses has() to restore them; a task with no due date has no "due_at" key and
                    // comes back with dueAtMillis null.
                    task.dueAtMillis?.let { put("due_at", it) }
                    put("created_at", task.createdAtMillis)
                    put("updated_at", task.updatedAtMillis)
                })
            }
        }
        root.put("tasks", tasksArray)

        val txArray = JSONArray().apply {
            transactions.forEach { tx ->
                put(JSONObject().apply {
                    put("id", tx.id)
                    put("type", tx.type)
                    // The amount is kept as a whole long number, so no floating-point rounding
                    // happens on either side.
                    put("amount_minor", tx.amountMinorUnits)
                    put("currency", tx.currencyCode)
                    put("category", tx.category)
                    put("description", tx.description)
                    tx.paymentMethod?.let { put("payment_method", it) }
                    put("occurred_at", tx.occurredAtMillis)
                    put("created_at", tx.createdAtMillis)
                })
            }
        }
        root.put("transactions", txArray)

        val remArray = JSONArray().apply {
            reminders.forEach { rem ->
                put(JSONObject().apply {
                    put("id", rem.id)
                    put("title", rem.title)
                    put("description", rem.description)
                    put("scheduled_at", rem.scheduledAtMillis)
                    rem.recurrenceRule?.let { put("recurrence_rule", it) }
                    put("is_enabled", rem.isEnabled)
                    put("created_at", rem.createdAtMillis)
                    put("updated_at", rem.updatedAtMillis)
                })
            }
        }
        root.put("reminders", remArray)

        val notesArray = JSONArray().apply {
            notes.forEach { note ->
                put(JSONObject().apply {
                    put("id", note.id)
                    put("title", note.title)
                    put("content", note.content)
                    put("is_pinned", note.isPinned)
                    put("created_at", note.createdAtMillis)
                    put("updated_at", note.updatedAtMillis)
                })
            }
        }
        root.put("notes", notesArray)

        // use closes the writer, and closing an OutputStreamWriter also closes the caller's
        // outputStream; toString(2) indents nested levels by two spaces.
        BufferedWriter(OutputStreamWriter(outputStream, Charsets.UTF_8)).use { writer ->
            writer.write(root.toString(2))
        }
    }

    suspend fun importBackup(inputStream: InputStream): BackupImportResult = withContext(Dispatchers.IO) {
        // The whole file is held in memory as one string; malformed JSON makes the JSONObject
        // constructor throw before anything is written.
        val fileContent = inputStream.bufferedReader().use { it.readText() }
        val root = JSONObject(fileContent)
        
        // Only accept backups produced by this application
        if (root.optString("app") != "digital.vmstudio.myassistant") {
            // This check runs before any repository write, so a rejected file leaves stored data
            // untouched.
            throw IllegalArgumentException("Invalid backup format: unexpected application payload.")
        }

        var importedTasksCount = 0
        var importedTransactionsCount = 0
        var importedRemindersCount = 0
        var importedNotesCount = 0

        // Import Tasks
        val tasksArray = root.optJSONArray("tasks")
        if (tasksArray != null) {
            // Ids are read once before the loop and the set is not updated inside it. Two backup
            // entries sharing an id that is not yet stored therefore both reach addTask.
            val existingTasksIds = repository.observeTasks().first().map { it.id }.toSet()
            for (i in 0 until tasksArray.length()) {
                // Array entries that are not JSON objects are skipped without counting.
                val obj = tasksArray.optJSONObject(i) ?: continue
                // A missing or blank id is replaced by a fresh random UUID. That UUID cannot be in
                // the existing set, so such an entry is always added, and re-importing the same
                // file adds it again.
                val id = obj.optString("id").ifBlank { UUID.randomUUID().toString() }
                if (!existingTasksIds.contains(id)) {
                    // getString("title") throws if the key is missing. That ends the whole import,
                    // while records already added in this call stay stored. Missing status,
                    // priority and timestamps fall back to "OPEN", "NORMAL" and the current time.
                    repository.addTask(
                        AssistantTask(
                            id = id,
                            title = obj.getString("title"),
                            details = obj.optString("details"),
                            status = obj.optString("status", "OPEN"),
                            priority = obj.optString("priority", "NORMAL"),
                            dueAtMillis = if (obj.has("due_at")) obj.getLong("due_at") else null,
                            createdAtMillis = obj.optLong("created_at", System.currentTimeMillis()),
                            updatedAtMillis = obj.optLong("updated_at", System.currentTimeMillis())
                        )
                    )
                    // Counts only records actually added, not entries skipped as existing.
                    importedTasksCount++
                }
            }
        }

        // Import Transactions
        val txArray = root.optJSONArray("transactions")
        if (txArray != null) {
            val existingTxIds = repository.observeTransactions().first().map { it.id }.toSet()
            for (i in 0 until txArray.length()) {
                val obj = txArray.optJSONObject(i) ?: continue
                val id = obj.optString("id").ifBlank { UUID.randomUUID().toString() }
                if (!existingTxIds.contains(id)) {
                    // type, amount_minor and category are required and throw when absent. currency
                    // defaults to "INR", and occurred_at and created_at default to the current
                    // time.
                    repository.addTransaction(
                        MoneyTransaction(
                            id = id,
                            type = obj.getString("type"),
                            amountMinorUnits = obj.getLong("amount_minor"),
                            currencyCode = obj.optString("currency", "INR"),
                            category = obj.getString("category"),
                            description = obj.optString("description"),
                            paymentMethod = if (obj.has("payment_method")) obj.getString("payment_method") else null,
                            occurredAtMillis = obj.optLong("occurred_at", System.currentTimeMillis()),
                            createdAtMillis = obj.optLong("created_at", System.currentTimeMillis())
                        )
                    )
                    // An entry skipped because its id already exists does not raise this count.
                    importedTransactionsCount++
                }
            }
        }

        // Import Reminders
        val remArray = root.optJSONArray("reminders")
        if (remArray != null) {
            val existingRemIds = repository.observeReminders().first().map { it.id }.toSet()
            for (i in 0 until remArray.length()) {
                val obj = remArray.optJSONObject(i) ?: continue
                val id = obj.optString("id").ifBlank { UUID.randomUUID().toString() }
                if (!existingRemIds.contains(id)) {
                    // scheduled_at is required, so a reminder without it stops the import.
                    // is_enabled defaults to true when absent.
                    repository.addReminder(
                        AssistantReminder(
                            id = id,
                            title = obj.getString("title"),
                            description = obj.optString("description"),
                            scheduledAtMillis = obj.getLong("scheduled_at"),
                            recurrenceRule = if (obj.has("recurrence_rule")) obj.getString("recurrence_rule") else null,
                            isEnabled = obj.optBoolean("is_enabled", true),
                            createdAtMillis = obj.optLong("created_at", System.currentTimeMillis()),
                            updatedAtMillis = obj.optLong("updated_at", System.currentTimeMillis())
                        )
                    )
                    importedRemindersCount++
                }
            }
        }

        // Import Notes
        val notesArray = root.optJSONArray("notes")
        if (notesArray != null) {
            val existingNoteIds = repository.observeNotes().first().map { it.id }.toSet()
            for (i in 0 until notesArray.length()) {
                val obj = notesArray.optJSONObject(i) ?: continue
                val id = obj.optString("id").ifBlank { UUID.randomUUID().toString() }
                if (!existingNoteIds.contains(id)) {
                    // For notes, content is required while title falls back to an empty string.
                    // is_pinned defaults to false.
                    repository.addNote(
                        AssistantNote(
                            id = id,
                            title = obj.optString("title"),
                            content = obj.getString("content"),
                            isPinned = obj.optBoolean("is_pinned", false),
                            createdAtMillis = obj.optLong("created_at", System.currentTimeMillis()),
                            updatedAtMillis = obj.optLong("updated_at", System.currentTimeMillis())
                        )
                    )
                    importedNotesCount++
                }
            }
        }

        // Counts are passed in the order tasks, transactions, reminders, notes; an array absent
        // from the file contributes zero.
        BackupImportResult(importedTasksCount, importedTransactionsCount, importedRemindersCount, importedNotesCount)
    }
}
