/*
 * Holds a mapped payment lookup result, keeping the creation time both numeric and formatted.
 */
package cn.elrozo.student.data.payment

data class PaymentStatus(
    val state: PaymentState,
    val totalFee: String,
    val createdAtEpochSeconds: Long,
    val createdAtDisplay: String = "",
    val orderNumber: String,
)
