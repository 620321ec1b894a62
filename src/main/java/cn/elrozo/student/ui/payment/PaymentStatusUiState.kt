/*
 * Holds what the payment status screen shows: loading flag, fetched status, or error text.
 */
package cn.elrozo.student.ui.payment

import cn.elrozo.student.data.payment.PaymentStatus

data class PaymentStatusUiState(
    val isLoading: Boolean = true,
    val status: PaymentStatus? = null,
    val error: String? = null,
)
