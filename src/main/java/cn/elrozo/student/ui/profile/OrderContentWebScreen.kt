/*
 * Opens order content in a restricted web screen once its URL passes a same-origin HTTPS check
 * against the H5 base URL.
 */
package cn.elrozo.student.ui.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.elrozo.student.ui.web.RestrictedWebScreen
import cn.elrozo.student.ui.web.validateSameOriginHttpsUrl

@Composable
fun OrderContentWebScreen(contentUrl: String, h5BaseUrl: String, onBack: () -> Unit) {
    // Validation reruns only when either URL changes, and a failure is passed on as a Result
    // instead of being thrown.
    val validatedUrl = remember(contentUrl, h5BaseUrl) { runCatching { validateOrderContentUrl(contentUrl, h5BaseUrl) } }
    RestrictedWebScreen(title = "订单内容", result = validatedUrl, allowedBaseUrl = h5BaseUrl, onBack = onBack)
}

fun validateOrderContentUrl (contentUrl: String, h5BaseUrl: String): String {
    return validateSameOriginHttpsUrl(contentUrl = contentUrl, allowedBaseUrl = h5BaseUrl, contentName = "订单内容")
}
