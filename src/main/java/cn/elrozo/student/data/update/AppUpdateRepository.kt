/*
 * Turns an update-check response into AppUpdateInfo only for a strictly newer APK on the
 * configured HTTPS CDN host and port. Any status other than 1, a wrong appid or a bad URL throws
 * ApiException, while a missing artifact or a version that is not newer returns null.
 */
package cn.elrozo.student.data.update

import cn.elrozo.student.data.network.ApiException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** 校验接口返回的版本、appid、HTTPS 与 CDN 域名。 */
class AppUpdateRepository(
    private val api: AppUpdateApi,
    cdnBaseUrl: String,
) {
    /**
     * Null unless the base URL parses and is HTTPS; in that case, every check that finds a newer
     * version throws.
     */
    private val allowedCdn = cdnBaseUrl.toHttpUrlOrNull()?.takeIf { it.isHttps }

    suspend fun check(currentVersion: String): AppUpdateInfo? {
        require(parseVersion(currentVersion) != null) { "当前版本号无效" }
        val payload = api.check(currentVersion = currentVersion).requireData()
        val status = payload.status
        if (status != 1) {
            throw ApiException(status ?: -1, "版本检查失败")
        }
        val artifact = payload.apk ?: return null
        val latest = artifact.ver.orEmpty().trim()
        if (!isNewerVersion(current = currentVersion, candidate = latest)) return null
        // A missing or blank appid is accepted.
        if (!artifact.appid.isNullOrBlank() && artifact.appid != ANDROID_STUDENT_APP_ID) {
            throw ApiException(-1, "更新包应用标识不匹配")
        }
        val allowed = allowedCdn ?: throw ApiException(-1, "CDN 地址未配置")
        // The path must be HTTPS on the CDN's exact host and port and end in .apk, so an http URL
        // or another subdomain is refused.
        val downloadUrl = artifact.path.orEmpty().toHttpUrlOrNull()
            ?.takeIf { url ->
                url.isHttps &&
                    url.host == allowed.host &&
                    url.port == allowed.port &&
                    url.encodedPath.endsWith(".apk", ignoreCase = true)
            }
            ?: throw ApiException(-1, "更新包地址无效")
        return AppUpdateInfo(
            version = latest,
            downloadUrl = downloadUrl.toString(),
            note = artifact.msg.orEmpty().trim().ifBlank { "修复已知问题并提升使用体验" },
        )
    }

    private companion object {
        const val ANDROID_STUDENT_APP_ID = "2"
    }
}
