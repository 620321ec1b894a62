/*
 * Accepts a content URL only when it and the configured base URL both parse and use HTTPS, and
 * they share host and port; otherwise it throws IllegalArgumentException.
 */
package cn.elrozo.student.ui.web

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** 校验 URL 使用 HTTPS 且与配置基址同源（host+port） */
fun validateSameOriginHttpsUrl(contentUrl: String, allowedBaseUrl: String, contentName: String): String {
    val content = contentUrl.toHttpUrlOrNull()
        ?: throw IllegalArgumentException("${contentName}地址无效")
    val base = allowedBaseUrl.toHttpUrlOrNull()
        ?: throw IllegalArgumentException("H5 地址未配置")
    require(content.isHttps && base.isHttps) { "${contentName} 必须使用 HTTPS" }
    // Path and query are not compared, and an omitted port counts as the HTTPS default of 443.
    require(content.host == base.host && content.port == base.port) { "已阻止未授权的$contentName" }
    // Returns OkHttp's normalized form of the URL, not the raw input string.
    return content.toString()
}
