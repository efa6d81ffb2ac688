/*
 * Holds one currency's income and expense in minor units; net derives per read.
 */
package digital.vmstudio.myassistant.domain.model

/**
 * Net is computed on each read as income minus expense, so 5000 income and 7500 expense give
 * -2500.
 */
data class FinanceSummary(
    val currencyCode: String,
    val incomeMinorUnits: Long,
    val expenseMinorUnits: Long,
) {
    val netMinorUnits: Long
        get() = incomeMinorUnits - expenseMinorUnits
}
