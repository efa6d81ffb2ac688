/*
 * Checks and normalizes user input into a MoneyTransaction, saves it through the repository and
 * returns the saved object. The clock and id generator are injected so tests can fix timestamps
 * and ids.
 */
package digital.vmstudio.myassistant.domain.usecase

import digital.vmstudio.myassistant.domain.model.MoneyTransaction
import digital.vmstudio.myassistant.domain.repository.AssistantRepository
import java.util.UUID

class CreateTransactionUseCase(
    private val repository: AssistantRepository,
    private val now: () -> Long = System::currentTimeMillis,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    suspend operator fun invoke(
        type: String,
        amountMinorUnits: Long,
        category: String,
        description: String = "",
        currencyCode: String = "INR",
        paymentMethod: String? = null,
        occurredAtMillis: Long = now(),
    ): MoneyTransaction {
        // Trimming and uppercasing first means " income " is accepted and stored as "INCOME".
        val normalizedType = type.trim().uppercase()
        require(normalizedType == "EXPENSE" || normalizedType == "INCOME") {
            "Transaction type must be EXPENSE or INCOME."
        }
        require(amountMinorUnits > 0) { "Amount must be greater than zero." }
        val normalizedCategory = category.trim()
        require(normalizedCategory.isNotEmpty()) { "A category is required." }
        val normalizedCurrency = currencyCode.trim().uppercase()
        // This runs after uppercasing, so " usd " passes as "USD", while "US" or "USDT" throws.
        require(normalizedCurrency.matches(Regex("^[A-Z]{3}$"))) {
            "Currency must be a three-letter ISO code."
        }

        val transaction = MoneyTransaction(
            id = newId(), type = normalizedType, amountMinorUnits = amountMinorUnits,
            currencyCode = normalizedCurrency, category = normalizedCategory,
            description = description.trim(), paymentMethod = paymentMethod?.trim()?.takeIf { it.isNotEmpty() },
            occurredAtMillis = occurredAtMillis, createdAtMillis = now(),
        )
        repository.addTransaction(transaction)
        return transaction
    }
}
