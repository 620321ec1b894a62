/*
 * Five navigation outcomes for a payment web page: stay in the WebView, launch an external app by
 * scheme, open trade status, load with a referer, or block.
 */
package cn.elrozo.student.ui.payment

internal sealed interface PaymentWebNavigation {
    data object AllowInWebView : PaymentWebNavigation
    data class LaunchExternalPayApp(val scheme: String) : PaymentWebNavigation
    data class OpenPaymentStatus(val tradeNumber: String) : PaymentWebNavigation
    data class LoadWithReferer(val referer: String) : PaymentWebNavigation
    data object Block : PaymentWebNavigation
}
