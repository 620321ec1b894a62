/*
 * Lists the three outcomes a payment status lookup can resolve to.
 */
package cn.elrozo.student.data.payment

enum class PaymentState { Pending, Success, Failed }
