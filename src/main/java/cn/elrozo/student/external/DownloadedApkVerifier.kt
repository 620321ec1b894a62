/*
 * Accepts a downloaded APK only if it parses and has this app's package name. It must also carry
 * the version name the server announced, a higher version code than the installed app, and the
 * same set of signer certificate digests. The checks run in order, and the first one that fails
 * becomes a failed Result carrying its message.
 */
package cn.elrozo.student.external

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import cn.elrozo.student.data.update.AppUpdateInfo
import java.io.File
import java.security.MessageDigest

class DownloadedApkVerifier(context: Context) {
    private val applicationContext = context.applicationContext
    private val packageManager = applicationContext.packageManager

    fun verify(file: File, expected: AppUpdateInfo): Result<Unit> = runCatching {
        check(file.isFile && file.length() > 0) { "更新包文件为空" }
        val archive = archivePackageInfo(file) ?: error("无法解析更新包")
        val installed = installedPackageInfo()
        check(archive.packageName == applicationContext.packageName) { "更新包包名不匹配" }
        check(archive.versionName == expected.version) { "更新包版本与服务端不一致" }
        // For example, installed code 41 with archive code 42 passes, while 41 against 41 fails,
        // so the same build cannot be reinstalled as an update.
        check(archive.longVersionCode > installed.longVersionCode) { "更新包版本号没有提升" }
        check(signerDigests(archive) == signerDigests(installed)) { "更新包签名与当前应用不一致" }
    }

    private fun archivePackageInfo(file: File): PackageInfo? =
        packageManager.getPackageArchiveInfo(
            file.absolutePath,
            PackageManager.GET_SIGNING_CERTIFICATES,
        )

    private fun installedPackageInfo(): PackageInfo =
        packageManager.getPackageInfo(
            applicationContext.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES,
        )

    /**
     * Hashes each signer certificate with SHA-256 into lowercase hex. Comparing sets ignores order
     * and duplicates. Missing signers throw instead of producing two empty sets that would compare
     * equal.
     */
    private fun signerDigests(packageInfo: PackageInfo): Set<String> {
        val signatures = packageInfo.signingInfo?.apkContentsSigners ?: emptyArray()
        check(signatures.isNotEmpty()) { "无法读取应用签名" }
        return signatures.mapTo(mutableSetOf()) { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
        }
    }
}
