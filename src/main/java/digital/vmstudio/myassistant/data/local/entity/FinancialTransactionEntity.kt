/*
 * Immutable record of one money transaction, with its type, category, payment method and timing.
 */
package digital.vmstudio.myassistant.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The amount is a Long count of minor currency units, and the currency defaults to INR.
 */
@Entity(tableName = "financial_transactions")
data class FinancialTransactionEntity(
    @PrimaryKey val transactionId: String,
    val type: String,
    val amountMinorUnits: Long,
    val currencyCode: String = "INR",
    val category: String,
    val description: String = "",
    val paymentMethod: String? = null,
    val occurredAtMillis: Long,
    val createdAtMillis: Long,
)
