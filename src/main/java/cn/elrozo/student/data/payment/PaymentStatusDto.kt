/*
 * Mirrors the raw status response; every field is an optional string.
 */
package cn.elrozo.student.data.payment

data class PaymentStatusDto(
    val pay_status: String? = null,
    val total_fee: String? = null,
    val created_at: String? = null,
    val order_sn: String? = null,
)
