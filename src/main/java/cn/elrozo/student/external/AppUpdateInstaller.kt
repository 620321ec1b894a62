/*
 * Starts installation of a downloaded APK. If the app may not yet install packages, it instead
 * opens the system screen that grants this permission and reports which of the two it did.
 * Exceptions from FileProvider or startActivity come back as a failed Result.
 */
package cn.elrozo.student.external

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

class AppUpdateInstaller(context: Context) {
    private val applicationContext = context.applicationContext

    fun launch(file: File): Result<InstallLaunch> = runCatching {
        // When permission is missing the file is not used, so the caller must call launch again
        // after the user grants it.
        if (!applicationContext.packageManager.canRequestPackageInstalls()) {
            applicationContext.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${applicationContext.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            InstallLaunch.PermissionSettingsOpened
        } else {
            // The authority must match a FileProvider declared as "<package>.fileprovider" whose
            // paths include this file; otherwise getUriForFile throws, and the Result carries the
            // error.
            val uri = FileProvider.getUriForFile(
                applicationContext,
                "${applicationContext.packageName}.fileprovider",
                file,
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME_TYPE)
                // NEW_TASK is required when starting from the application context, and the read
                // grant lets the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            applicationContext.startActivity(intent)
            InstallLaunch.PackageInstallerOpened
        }
    }

    private companion object {
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
