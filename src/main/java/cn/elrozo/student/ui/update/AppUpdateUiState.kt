/*
 * Holds update check, download and install status as one immutable value.
 */
package cn.elrozo.student.ui.update

import cn.elrozo.student.data.update.AppUpdateInfo
import java.io.File

data class AppUpdateUiState(
    val info: AppUpdateInfo? = null,
    val isDownloading: Boolean = false,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val downloadedFile: File? = null,
    val error: String? = null,
    val installMessage: String? = null,
    val checkError: String? = null
) {
    /**
     * Null when the total size is unknown; otherwise a clamped fraction, so 512 of 2048 bytes
     * gives 0.25.
     */
    val progress: Float?
        get() = when {
            totalBytes <= 0L -> null
            else -> (downloadedBytes.toDouble() / totalBytes.toDouble()).toFloat().coerceIn(0f, 1f)
        }
}
