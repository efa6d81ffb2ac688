/*
 * Describes one recorded money movement, storing the amount in minor units with a type, category
 * and two timestamps; currency defaults to INR.
 */
package digital.vmstudio.myassistant.domain.model

data class MoneyTransaction(
    val id: String,
    val type: String,
    val amountMinorUnits: Long,
    val currencyCode: String = "INR",
    val category: String,
    val description: String = "",
    val paymentMethod: String? = null,
    val occurredAtMillis: Long,
    val createdAtMillis: Long,
)
