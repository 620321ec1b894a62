/*
 * Runs a payment inside a WebView and routes each navigation the page attempts through
 * decidePaymentNavigation. Depending on the decision, the page stays in the WebView, hands off to
 * an installed pay app, reloads with a Referer, reports the trade number through onPaid, or is
 * blocked. When the URL cannot be built, the error message shows in place of the page. One WebView
 * is kept per built URL and destroyed when it is replaced or the screen leaves.
 */
package cn.elrozo.student.ui.payment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import cn.elrozo.student.ui.components.UniNavigationBar

/**
 * The pay URL is built from the API base and the lesson identifiers, while the H5 base is used
 * only to judge navigations.
 */
@Composable
fun PaymentWebScreen(
    apiBaseUrl: String,
    h5BaseUrl: String,
    accessToken: String?,
    subject: String,
    fieldId: String,
    lessonId: String,
    onBack: () -> Unit,
    onPaid: (tradeNo: String) -> Unit,
) {
    val context = LocalContext.current
    // buildPaymentUrl throws with a user-facing message (not configured, not logged in, ...); that
    // message is shown instead of the page.
    val payUrl = remember(apiBaseUrl, accessToken, subject, fieldId, lessonId) {
        // runCatching keeps either the URL or the exception, and the exception's message is shown
        // when there is no page.
        runCatching { buildPaymentUrl(apiBaseUrl, accessToken.orEmpty(), subject, fieldId, lessonId) }
    }
    // The WebView outlives recompositions, so its client reads the latest callback.
    val currentOnPaid by rememberUpdatedState(onPaid)
    // Keyed on the built URL rather than the Result, so an equal URL reuses the same WebView
    // across recompositions. A failed build yields no view.
    val view = remember(payUrl.getOrNull(), h5BaseUrl) {
        payUrl.getOrNull()?.let { url ->
            WebView(context).apply {
                // The pay pages run scripts and use DOM storage, so both are switched on.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Set before the first loadUrl, so redirects from the very first page already pass
                // through it.
                webViewClient = object : WebViewClient() {
                    // Returning true stops the WebView from loading the URL itself, and returning
                    // false lets it continue.
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest,
                    ): Boolean {
                        val target = request.url.toString()
                        // The Referer comes from the request's own headers and may be null.
                        return when (val navigation = decidePaymentNavigation(
                            url = target,
                            payBaseUrl = apiBaseUrl,
                            h5BaseUrl = h5BaseUrl,
                            currentReferer = request.requestHeaders?.get("Referer"),
                        )) {
                            PaymentWebNavigation.AllowInWebView -> false
                            is PaymentWebNavigation.LaunchExternalPayApp -> {
                                // weixin:// and alipays:// are opened by the pay app itself.
                                try {
                                    // ACTION_VIEW with the raw scheme URL leaves the choice of app
                                    // to the system.
                                    view.context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
                                } catch (e: ActivityNotFoundException) {
                                    // Any scheme other than "weixin" is named as Alipay in the
                                    // message.
                                    val app = if (navigation.scheme == "weixin") "微信" else "支付宝"
                                    Toast.makeText(view.context, "未安装${app}，无法完成支付", Toast.LENGTH_SHORT).show()
                                }
                                true
                            }
                            is PaymentWebNavigation.LoadWithReferer -> {
                                // The tenpay page checks the Referer, so it is loaded again with the
                                // payment origin.
                                view.loadUrl(target, mapOf("Referer" to navigation.referer))
                                // True, because loadUrl has already started the replacement load.
                                true
                            }
                            is PaymentWebNavigation.OpenPaymentStatus -> {
                                // A trade number found in the URL itself takes precedence over the
                                // one in the navigation decision.
                                currentOnPaid(extractPendingTradeNumberFromMweb(target) ?: navigation.tradeNumber)
                                true
                            }
                            // Blocked URLs are swallowed without any feedback.
                            PaymentWebNavigation.Block -> true
                        }
                    }
                }
                loadUrl(url)
            }
        }
    }
    // Steps back through the WebView's history first. Only when there is nothing to go back to
    // does it leave the screen.
    BackHandler {
        // Back steps through the pay pages before leaving the screen.
        if (view?.canGoBack() == true) view.goBack() else onBack()
    }
    // Keyed on the view, so a WebView replaced by a new URL is stopped and destroyed, as is the
    // last one when the screen leaves.
    DisposableEffect(view) {
        onDispose {
            view?.stopLoading()
            view?.destroy()
        }
    }

    Column(Modifier.fillMaxSize()) {
        UniNavigationBar(onBack, "支付")
        Box(Modifier.fillMaxWidth().weight(1f)) {
            if (view != null) {
                // AndroidView runs its factory only once per node. The key therefore forces a
                // fresh node when a different WebView instance is remembered.
                key(view) {
                    AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
                }
            } else {
                // Falls back to a generic failure text when the build failed without a message.
                Text(
                    payUrl.exceptionOrNull()?.message ?: "支付页面加载失败",
                    Modifier.align(Alignment.Center).padding(24.dp),
                )
            }
        }
    }
}
