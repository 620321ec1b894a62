/*
 * Builds the wish-tree page URL from the H5 base address and access token, then shows it in a web
 * screen limited to that base address.
 */
package cn.elrozo.student.ui.knowledge

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.elrozo.student.ui.web.RestrictedWebScreen
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

@Composable
fun WishWebScreen(
    h5BaseUrl: String,
    accessToken: String,
    onBack: () -> Unit,
) {
    // A blank token or non-HTTPS base becomes a failed result rather than a crash. The URL is
    // rebuilt only when either input changes.
    val url = remember(h5BaseUrl, accessToken) { runCatching { buildWishUrl(h5BaseUrl, accessToken) } }
    RestrictedWebScreen(
        title = "许愿树",
        result = url,
        allowedBaseUrl = h5BaseUrl,
        onBack = onBack,
    )
}

fun buildWishUrl(h5BaseUrl: String, accessToken: String): String {
    require(accessToken.isNotBlank()) { "请先登录" }
    val base = h5BaseUrl.toHttpUrlOrNull()
        ?.takeIf { it.isHttps }
        ?: throw IllegalArgumentException("H5 地址未配置或不是 HTTPS")
    return base.newBuilder()
        .addPathSegment("wish")
        .addQueryParameter("accessToken", accessToken)
        .build()
        .toString()
}
