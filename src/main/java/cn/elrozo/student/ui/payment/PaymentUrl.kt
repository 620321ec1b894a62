/*
 * Builds the HTTPS payment page URL for a subject. For each URL a payment web view opens, it
 * decides whether to hand it to a wallet app, show the status screen, reload it with a Referer,
 * allow it, or block it. Origins are compared as host and port pairs.
 */
package cn.elrozo.student.ui.payment

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun buildPaymentUrl(
    baseUrl: String,
    accessToken: String,
    subject: String,
    fieldId: String = "",
    lessonId: String = "",
): String {
    // Each require throws IllegalArgumentException carrying the text shown to the user; toHttpUrl
    // also throws when baseUrl does not parse.
    require(baseUrl.isNotBlank()) { "支付地址未配置" }
    require(accessToken.isNotBlank()) { "请先登录" }
    require(subject in setOf("k1", "k2", "k3", "k4")) { "支付科目无效" }
    val root = baseUrl.toHttpUrl()
    require(root.scheme == "https") { "支付地址必须使用 HTTPS" }
    val url = root.newBuilder().addPathSegment("pay")
    // k1 and k4 share the landing page and are told apart by km, so k4 gives pay/landingpage with
    // km=4.
    if (subject == "k1" || subject == "k4") {
        url.addPathSegment("landingpage")
            .addQueryParameter("km", if (subject == "k4") "4" else "1")
            .addQueryParameter("accessToken", accessToken)
            .addQueryParameter("platform", "android")
        if (lessonId.isNotBlank()) url.addQueryParameter("lesson_id", lessonId)
    } else {
        // k2 and k3 use the subject as the path segment and always send lesson_id, even when it is
        // empty; a blank fieldId becomes field_id=0.
        url.addPathSegment(subject)
            .addQueryParameter("accessToken", accessToken)
            .addQueryParameter("platform", "android")
            .addQueryParameter("channel_id", "1")
            .addQueryParameter("field_id", fieldId.ifBlank { "0" })
            .addQueryParameter("is_vip", "1")
            .addQueryParameter("lesson_id", lessonId)
    }
    return url.build().toString()
}

/**
 * Returns out_trade_no from the URL itself, or else from the URL held in its redirect_url
 * parameter, searching only one level deep. Returns null when the URL does not parse or neither
 * value is non-blank.
 */
fun extractPendingTradeNumberFromMweb(url: String): String? {
    val parsed = url.toHttpUrlOrNull() ?: return null
    parsed.queryParameter("out_trade_no")?.takeIf { it.isNotBlank() }?.let { return it }
    return parsed.queryParameter("redirect_url")
        ?.takeIf { it.isNotBlank() }
        ?.toHttpUrlOrNull()
        ?.queryParameter("out_trade_no")
        ?.takeIf { it.isNotBlank() }
}

internal fun decidePaymentNavigation(
    url: String,
    payBaseUrl: String,
    h5BaseUrl: String = "",
    currentReferer: String? = null,
): PaymentWebNavigation {
    val scheme = url.lowercase()
    if (scheme.startsWith("weixin://")) return PaymentWebNavigation.LaunchExternalPayApp("weixin")
    if (scheme.startsWith("alipays://")) return PaymentWebNavigation.LaunchExternalPayApp("alipays")
    val target = url.toHttpUrlOrNull()?.takeIf { it.isHttps } ?: return PaymentWebNavigation.Block
    val payApi = payBaseUrl.toHttpUrlOrNull()?.takeIf { it.isHttps }?.let { it.host to it.port }
    val frontend = h5BaseUrl.toHttpUrlOrNull()?.takeIf { it.isHttps }?.let { it.host to it.port }
    val targetOrigin = target.host to target.port
    val path = target.encodedPath.trimEnd('/')
    val outTradeNo = target.queryParameter("out_trade_no")?.takeIf { it.isNotBlank() }
    // A paystatus path matches on any HTTPS host, but /order matches only on the frontend or pay
    // API origin. Trimming the trailing slash lets /order/ match as well.
    if (outTradeNo != null && (path.contains("paystatus", ignoreCase = true) ||
            ((targetOrigin == frontend || targetOrigin == payApi) && path.equals("/order", ignoreCase = true)))
    ) {
        return PaymentWebNavigation.OpenPaymentStatus(outTradeNo)
    }
    // Tenpay pages are reloaded with the payment origin as Referer when it is not already set.
    if (targetOrigin == ("wx.tenpay.com" to 443)) {
        val requiredReferer = paymentRefererOrigin(payBaseUrl)
        // When payBaseUrl is unusable, the required Referer is blank and the page is simply
        // allowed.
        return if (requiredReferer.isNotBlank() && currentReferer?.startsWith(requiredReferer) != true) {
            PaymentWebNavigation.LoadWithReferer(requiredReferer)
        } else PaymentWebNavigation.AllowInWebView
    }
    // Ports must match too, so port 8443 on an allowed host is still blocked.
    val allowedOrigins = buildSet {
        payApi?.let(::add)
        frontend?.let(::add)
        add("open.weixin.qq.com" to 443)
    }
    if (targetOrigin in allowedOrigins) return PaymentWebNavigation.AllowInWebView
    return PaymentWebNavigation.Block
}

fun paymentRefererOrigin(payBaseUrl: String): String =
    payBaseUrl.toHttpUrlOrNull()
        ?.takeIf { it.isHttps }
        ?.let { "https://${it.host}${if (it.port == 443) "" else ":${it.port}"}/" }
        .orEmpty()
