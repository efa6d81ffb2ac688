/*
 * Parses amount, category, note and type from dialog fields into a transaction and saves it; any
 * failure becomes the shared error text, and the dialog closes either way.
 */
package digital.vmstudio.myassistant.presentation.home

import androidx.compose.runtime.MutableState

import digital.vmstudio.myassistant.domain.model.MoneyTransaction
import digital.vmstudio.myassistant.domain.repository.AssistantRepository

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

@Suppress("TooGenericExceptionCaught")
internal suspend fun addTransactionFromForm(
    values: List<String>,
    repository: AssistantRepository,
    error: MutableState<String>,
    dialog: MutableState<AssistantTab?>,
) {
    try {
        // Amount is stored in minor units; more than two decimals is rejected.
        val amountMinor = BigDecimal(values[0].trim())
            .setScale(2, RoundingMode.UNNECESSARY)
            .movePointRight(2)
            .longValueExact()
        // For example "12.5" becomes 1250, while "1.234" or a non-number throws and is caught
        // below; zero and negatives such as "-3" parse fine, so they are stopped here.
        if (amountMinor <= 0L) {
            throw IllegalArgumentException("Enter an amount greater than zero.")
        }
        // Type comes from the fourth field, so " income " is accepted as INCOME.
        val type = values[3].trim().uppercase()
        if (type != "EXPENSE" && type != "INCOME") {
            throw IllegalArgumentException("Type must be EXPENSE or INCOME.")
        }
        val now = System.currentTimeMillis()
        // A blank category is stored as Other.
        repository.addTransaction(
            MoneyTransaction(
                id = UUID.randomUUID().toString(),
                type = type,
                amountMinorUnits = amountMinor,
                category = values[1].trim().ifEmpty { "Other" },
                description = values[2].trim(),
                occurredAtMillis = now,
                createdAtMillis = now,
            )
        )
    } catch (e: Exception) {
        error.value = e.message ?: "Could not save transaction."
    }
    dialog.value = null
}
