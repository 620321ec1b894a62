/*
 * Fetches a payment's status by trade number and maps the raw string fields into a typed
 * PaymentStatus with a readable local creation time.
 */
package cn.elrozo.student.data.payment

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class PaymentRepository(private val api: PaymentApi) {
    suspend fun status(tradeNumber: String): PaymentStatus {
        // A blank trade number throws IllegalArgumentException here, before any request is sent.
        require(tradeNumber.isNotBlank()) { "交易单号不能为空" }
        val dto = api.status(tradeNumber).requireData()
        // created_at is epoch seconds; when it doesn't parse, the trimmed raw text is shown instead
        val createdAtText = dto.created_at?.trim().orEmpty()
        // Non-numeric text gives 0, so "abc" shows as "abc" rather than as a date.
        val createdAtSeconds = createdAtText.toLongOrNull() ?: 0L
        // Status "2" is success; "0", "1" or absent is pending; any other code is failed.
        return PaymentStatus(
            state = when (dto.pay_status) {
                "2" -> PaymentState.Success
                "1", "0", null -> PaymentState.Pending
                else -> PaymentState.Failed
            },
            totalFee = dto.total_fee.orEmpty(),
            createdAtEpochSeconds = createdAtSeconds,
            createdAtDisplay = createdAtSeconds.takeIf { it > 0 }?.let {
                Instant.ofEpochSecond(it)
                    .atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"))
            } ?: createdAtText,
            orderNumber = dto.order_sn.orEmpty(),
        )
    }
}
