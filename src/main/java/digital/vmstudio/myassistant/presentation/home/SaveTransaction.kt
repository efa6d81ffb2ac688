/*
 * Validates a transaction's edit form and writes an updated copy through the repository. The
 * fields come in the order amount, category, description, type. Any parse, validation or cast failure is
 * reported through onError, and onClose runs afterwards either way.
 */
package digital.vmstudio.myassistant.presentation.home

import digital.vmstudio.myassistant.domain.repository.AssistantRepository
import java.math.RoundingMode
import java.util.Locale

internal suspend fun saveTransaction(
    values: List<String>,
    repository: AssistantRepository,
    item: EditableItem,
    onError: (String?) -> Unit,
    onClose: () -> Unit
) {
    try {
        // The amount becomes minor units: "12.5" gives 1250, while "12.345" throws under
        // RoundingMode.UNNECESSARY, and non-numeric text also throws.
        val amountMinor = values[0].trim().toBigDecimal()
            .setScale(2, RoundingMode.UNNECESSARY)
            .movePointRight(2)
            .longValueExact()
        require(amountMinor > 0L) { "Enter an amount greater than zero." }
        val type = values[3].trim().uppercase(Locale.ROOT)
        require(type == "EXPENSE" || type == "INCOME") { "Type must be EXPENSE or INCOME." }
        val original = (item as EditableItem.Transaction).transaction
        val category = values[1].trim().ifEmpty { "Other" }
        repository.updateTransaction(
            original.copy(
                description = values[2].trim(),
                amountMinorUnits = amountMinor,
                type = type,
                category = category
            )
        )
    } catch (e: Exception) {
        onError(e.message ?: "Could not update transaction.")
    }
    onClose()
}
