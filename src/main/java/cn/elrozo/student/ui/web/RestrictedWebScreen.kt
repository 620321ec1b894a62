/*
 * Shows one web page in a locked-down WebView under a header, and keeps navigation on a single
 * HTTPS host and port. The WebView is built once for each loaded URL and file-chooser setting. Its
 * chrome and view clients write into Compose state: progress, error text, a pending file callback
 * and an open JS dialog. The layout turns that state into a spinner, an error panel with a retry
 * button, or an AlertDialog. Each JsResult or file callback held in state is answered and cleared
 * in one of three cases: the user responds, a newer request replaces it, or the screen is disposed
 * before the WebView is destroyed.
 */
package cn.elrozo.student.ui.web

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import cn.elrozo.student.ui.answer.TheoryHeader
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

@Composable
internal fun RestrictedWebScreen(
    title: String,
    result: Result<String>,
    allowedBaseUrl: String,
    onBack: () -> Unit,
    allowFileChooser: Boolean = false,
) {
    val context = LocalContext.current
    val allowedOrigin = remember(allowedBaseUrl) {
        val url = allowedBaseUrl.toHttpUrlOrNull()
        if (url == null || !url.isHttps) null else url.host to url.port
    }
    val progress = remember { mutableIntStateOf(0) }
    // A failed result starts the screen in the error state. If the exception has no message, a
    // fixed fallback text is used instead.
    val loadError = remember { mutableStateOf(result.exceptionOrNull()?.let { it.message ?: "页面加载失败" }) }
    val pendingFileCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val jsDialog = remember { mutableStateOf<WebJsDialogState?>(null) }
    // The pending callback is read and cleared before it is answered. A cancelled picker returns a
    // null uri, which is passed on as null so the page sees that no file was chosen.
    val filePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        val callback = pendingFileCallback.value
        pendingFileCallback.value = null
        callback?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
    }
    // A new key builds a new WebView, and the DisposableEffect keyed on the view destroys the old
    // one.
    val view = remember(result.getOrNull(), allowFileChooser) {
        WebView(context).apply {
            WebView.setWebContentsDebuggingEnabled(false)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = allowFileChooser
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            settings.setSupportMultipleWindows(false)
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    progress.intValue = newProgress
                }

                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?,
                ): Boolean {
                    // Returning false tells the WebView that no chooser was shown.
                    if (!allowFileChooser || filePathCallback == null) return false
                    // A callback still pending from an earlier request is answered with null, so
                    // it is not left open when it is replaced.
                    pendingFileCallback.value?.onReceiveValue(null)
                    pendingFileCallback.value = filePathCallback
                    val acceptedTypes = fileChooserParams
                        ?.acceptTypes
                        ?.map { it.trim() }
                        ?.filter { it.isNotEmpty() && "/" in it }
                        ?.toTypedArray()
                        ?.takeIf { it.isNotEmpty() }
                        ?: arrayOf("image/*", "video/*")
                    // If launching throws, for example when no activity handles OpenDocument, the
                    // callback is answered with null and false is returned.
                    val launched = runCatching { filePickerLauncher.launch(acceptedTypes) }
                    if (launched.isFailure) {
                        pendingFileCallback.value?.onReceiveValue(null)
                        pendingFileCallback.value = null
                        return false
                    }
                    return true
                }

                override fun onJsAlert(
                    webView: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?,
                ): Boolean {
                    if (result == null) return false
                    // An open dialog is cancelled before it is replaced, so its JsResult is not
                    // left waiting.
                    jsDialog.value?.result?.cancel()
                    jsDialog.value = WebJsDialogState(message.orEmpty(), isConfirm = false, result = result)
                    return true
                }

                override fun onJsConfirm(
                    webView: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?,
                ): Boolean {
                    if (result == null) return false
                    jsDialog.value?.result?.cancel()
                    jsDialog.value = WebJsDialogState(message.orEmpty(), isConfirm = true, result = result)
                    return true
                }
            }
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    // This runs on every page start, including the retry, so an old error does not
                    // hide a new load.
                    loadError.value = null
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    webError: WebResourceError,
                ) {
                    // Only main-frame failures are shown. Errors on subresources are ignored.
                    if (request.isForMainFrame) {
                        loadError.value = "页面加载失败：${webError.description}"
                    }
                }

                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler,
                    sslError: SslError?,
                ) {
                    // Any certificate error aborts the load instead of proceeding.
                    handler.cancel()
                    loadError.value = "页面证书校验失败"
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    val uri = request.url
                    val requestOrigin = uri.host?.let { it to uri.effectiveHttpsPort() }
                    if (uri.scheme != "https" || requestOrigin != allowedOrigin) {
                        loadError.value = "已阻止跳转到未授权页面"
                        return true
                    }
                    return false
                }
            }
            // The page is loaded only when the result succeeded.
            result.getOrNull()?.let(this::loadUrl)
        }
    }
    BackHandler {
        // Back steps through the WebView's history first and leaves the screen only when that
        // history is empty.
        if (view.canGoBack()) view.goBack() else onBack()
    }
    DisposableEffect(view) {
        onDispose {
            // Callbacks are answered before teardown. Then the view stops loading, blanks the
            // page, clears history and drops its child views. destroy comes last because the
            // WebView cannot be used after it.
            pendingFileCallback.value?.onReceiveValue(null)
            pendingFileCallback.value = null
            jsDialog.value?.result?.cancel()
            jsDialog.value = null
            view.stopLoading()
            view.loadUrl("about:blank")
            view.clearHistory()
            view.removeAllViews()
            view.destroy()
        }
    }

    // Dismissing the dialog from outside counts as cancel. The confirm button always confirms.
    jsDialog.value?.let { dialog ->
        AlertDialog(
            onDismissRequest = {
                dialog.result.cancel()
                jsDialog.value = null
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        dialog.result.confirm()
                        jsDialog.value = null
                    },
                ) { Text("确定") }
            },
            dismissButton = if (dialog.isConfirm) {
                {
                    // Only confirm dialogs get a cancel button. An alert offers just the confirm
                    // button.
                    TextButton(
                        onClick = {
                            dialog.result.cancel()
                            jsDialog.value = null
                        },
                    ) { Text("取消") }
                }
            } else {
                null
            },
            title = { Text(if (dialog.isConfirm) "请确认" else "提示") },
            text = { Text(dialog.message) },
        )
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        TheoryHeader(title, onBack)
        Box(Modifier.fillMaxSize()) {
            AndroidView(
                factory = { view },
                modifier = Modifier.fillMaxSize(),
            )
            // Progress starts at 0, so the spinner shows until the first page reports 100 or an
            // error appears.
            if (progress.intValue in 0..99 && loadError.value == null) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
            loadError.value?.let { message ->
                Surface(Modifier.align(Alignment.Center)) {
                    Column(
                        Modifier.padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(message)
                        // Retry clears the error and reloads the original URL, not the page last
                        // visited.
                        Button(
                            onClick = {
                                loadError.value = null
                                result.getOrNull()?.let(view::loadUrl)
                            },
                            modifier = Modifier.padding(top = 12.dp),
                        ) { Text("重试") }
                    }
                }
            }
        }
    }
}

/**
 * Uri.port is -1 when the URL gives no port. Here -1 maps to 443, which matches the default OkHttp
 * puts in the allowed origin.
 */
private fun Uri.effectiveHttpsPort(): Int = port.takeIf { it >= 0 } ?: 443

/**
 * WebView JS alert / confirm 对话框状态。
 */
private data class WebJsDialogState(
	val message: String,
	val isConfirm: Boolean,
	val result: JsResult,
)
