/*
 * Builds the coach homepage address from the H5 base address, the access token, the device ID and
 * the coach ID, then shows it in RestrictedWebScreen with the base address as the allowed base.
 * The address is rebuilt only when one of those four inputs changes. A failed check is passed on
 * as a failed Result rather than thrown during composition.
 */
package cn.elrozo.student.ui.school

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.elrozo.student.ui.web.RestrictedWebScreen
import okhttp3.HttpUrl.Companion.toHttpUrl

@Composable
fun CoachHomeWebScreen(
    h5BaseUrl: String,
    accessToken: String,
    deviceId: String,
    coachId: String,
    onBack: () -> Unit,
) {
    val url = remember(h5BaseUrl, accessToken, deviceId, coachId) {
        // Catches the IllegalArgumentException raised by require or by toHttpUrl on a malformed
        // base address.
        runCatching { buildCoachHomeUrl(h5BaseUrl, accessToken, deviceId, coachId) }
    }

    RestrictedWebScreen(
        title = "教练主页",
        result = url,
        allowedBaseUrl = h5BaseUrl,
        onBack = onBack,
    )
}

fun buildCoachHomeUrl(
    baseUrl: String,
    accessToken: String,
    deviceId: String,
    coachId: String,
): String {
    require(baseUrl.isNotBlank()) { "H5 地址未配置" }
    require(accessToken.isNotBlank()) { "请先登录" }
    require(coachId.isNotBlank()) { "教练 ID 为空" }
    val httpUrl = baseUrl.toHttpUrl()
    require(httpUrl.isHttps) { "H5 地址必须使用 HTTPS" }
    // For a base path of /app/, the result path is /app/coach/homepage with accessToken, coachId
    // and did query parameters; deviceId is not checked, so a blank one is sent as an empty did.
    return httpUrl.newBuilder()
        .addPathSegments("coach/homepage")
        .addQueryParameter("accessToken", accessToken)
        .addQueryParameter("coachId", coachId)
        .addQueryParameter("did", deviceId)
        .build()
        .toString()
}
