package cn.elrozo.student.ui.legal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.elrozo.student.ui.web.RestrictedWebScreen
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Shows one legal document, the HTML page named by its fileName on the H5 site, in the restricted
 * web screen under the document's title.
 */
@Composable
fun LegalDocumentScreen(
    document: LegalDocument,
    baseUrl: String,
    onBack: () -> Unit,
) {
    // A base that is not a URL becomes a failed result, which the web screen shows as its error.
    val url = remember(document, baseUrl) { runCatching { buildLegalDocumentUrl(baseUrl, document) } }
    RestrictedWebScreen(
        title = document.title,
        result = url,
        allowedBaseUrl = baseUrl,
        onBack = onBack,
    )
}

/**
 * The file name is resolved against the base, so the base's trailing slash decides the folder:
 * "https://h5.example/app/" gives "https://h5.example/app/stu_SDK.html".
 */
fun buildLegalDocumentUrl(baseUrl: String, document: LegalDocument): String =
    (baseUrl.toHttpUrlOrNull() ?: throw IllegalArgumentException("H5 地址未配置"))
        .resolve(document.fileName)
        ?.toString()
        ?: throw IllegalArgumentException("${document.title}地址无效")
