/*
 * Turns the repository's income and expense totals for one currency and a half-open time window
 * into a live FinanceSummary stream.
 */
package digital.vmstudio.myassistant.domain.usecase

import digital.vmstudio.myassistant.domain.model.FinanceSummary
import digital.vmstudio.myassistant.domain.repository.AssistantRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

class ObserveFinanceSummaryUseCase(private val repository: AssistantRepository) {
    operator fun invoke(
        startInclusive: Long,
        endExclusive: Long,
        currencyCode: String = "INR",
    ): Flow<FinanceSummary> {
        // These checks run when invoke is called, before any collection, so an empty or reversed
        // window throws at once.
        require(startInclusive < endExclusive) { "The reporting period is invalid." }
        val normalizedCurrency = currencyCode.trim().uppercase()
        require(normalizedCurrency.matches(Regex("^[A-Z]{3}$"))) {
            "Currency must be a three-letter ISO code."
        }
        // combine emits nothing until both totals have emitted once, then emits a fresh summary
        // whenever either one changes; a null total (no records) counts as zero.
        return combine(
            repository.observeIncomeTotal(startInclusive, endExclusive, normalizedCurrency),
            repository.observeExpenseTotal(startInclusive, endExclusive, normalizedCurrency),
        ) { income, expense ->
            FinanceSummary(normalizedCurrency, income ?: 0L, expense ?: 0L)
        }
    }
}
