/*
 * Holds one polled DownloadManager row: status and reason codes, plus byte counts.
 */
package cn.elrozo.student.external

internal data class DownloadSnapshot(
    val status: Int,
    val reason: Int,
    val downloadedBytes: Long,
    val totalBytes: Long,
)
