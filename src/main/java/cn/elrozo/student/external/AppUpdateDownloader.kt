/*
 * Downloads an update APK with the system DownloadManager into an app-specific "updates" folder
 * and returns the file only after DownloadedApkVerifier accepts it. download first reuses a file
 * that already verifies, and otherwise removes it. It then enqueues a request and polls
 * downloadSnapshot every 500 ms, reporting progress until the download succeeds or fails. Any
 * exception, including coroutine cancellation and a failed verification, removes the enqueued task
 * and deletes the file before it is rethrown.
 */
package cn.elrozo.student.external

import android.app.DownloadManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import cn.elrozo.student.data.update.AppUpdateInfo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class AppUpdateDownloader(
    context: Context,
    private val verifier: DownloadedApkVerifier,
) {
    private val applicationContext = context.applicationContext
    /**
     * Both managers are looked up once; a missing service throws when the downloader is
     * constructed, not on the first download.
     */
    private val downloadManager = applicationContext.getSystemService(DownloadManager::class.java)!!
    private val connectivityManager = applicationContext
        .getSystemService(ConnectivityManager::class.java)!!

    /**
     * Read fresh on each access; download itself allows metered networks, so any warning about
     * metered data has to come from the caller checking this first.
     */
    val isMeteredNetwork: Boolean
        get() = connectivityManager.isActiveNetworkMetered

    /**
     * Runs on the IO dispatcher, so onProgress is invoked from a background thread on every poll;
     * on early polls the total may still be unknown, which DownloadManager reports as -1.
     */
    suspend fun download(
        info: AppUpdateInfo,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val directory = File(
            checkNotNull(applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)) {
                "无法创建更新目录"
            },
            UPDATE_DIRECTORY,
        )
        check(directory.isDirectory || directory.mkdirs()) { "无法创建更新目录" }
        // The name is keyed by version, so for version "2.3.0" the path is
        // updates/student-2.3.0.apk, and a leftover file for the same version is found here.
        val target = File(directory, "student-${info.version}.apk")
        // A complete earlier download that still verifies is returned without touching the
        // network.
        if (target.isFile && verifier.verify(target, info).isSuccess) return@withContext target
        // A file that exists but fails verification is removed first; if it cannot be removed, no
        // download is started.
        check(!target.exists() || target.delete()) { "无法清理无效更新包" }

        val request = DownloadManager.Request(Uri.parse(info.downloadUrl))
            .setTitle("百分驾考 ${info.version}")
            .setDescription("正在下载应用更新")
            .setMimeType(APK_MIME_TYPE)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE,
            )
            .setDestinationInExternalFilesDir(
                applicationContext,
                Environment.DIRECTORY_DOWNLOADS,
                "$UPDATE_DIRECTORY/${target.name}",
            )
        val downloadId = downloadManager.enqueue(request)
        try {
            // Poll the download until it either completes or fails.
            while (true) {
                // Cancellation is checked on each iteration, and delay is also cancellable; either
                // way the exception reaches the catch block, which cancels the system download.
                coroutineContext.ensureActive()
                val snapshot = downloadSnapshot(downloadId)
                onProgress(snapshot.downloadedBytes, snapshot.totalBytes)
                // Other statuses, such as pending, running or paused, fall through, and polling
                // continues.
                when (snapshot.status) {
                    DownloadManager.STATUS_SUCCESSFUL -> break
                    DownloadManager.STATUS_FAILED -> error(
                        "更新包下载失败，错误码 ${snapshot.reason}",
                    )
                }
                delay(POLL_INTERVAL_MILLIS)
            }
            // The catch block below also removes the DownloadManager entry when verification
            // fails.
            verifier.verify(target, info).onFailure { error ->
                target.delete()
                throw error
            }
            target
        } catch (error: Throwable) {
            // This cancels the task if it is still running and drops its entry, so a failed or
            // cancelled update leaves no download behind.
            downloadManager.remove(downloadId)
            target.delete()
            throw error
        }
    }

    /**
     * Reads the single row for this id; if the entry no longer exists, the check throws and
     * download's catch block performs the cleanup.
     */
    private fun downloadSnapshot(downloadId: Long): DownloadSnapshot {
        val query = DownloadManager.Query().setFilterById(downloadId)
        downloadManager.query(query).use { cursor ->
            check(cursor.moveToFirst()) { "更新下载任务不存在" }
            return DownloadSnapshot(
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)),
                reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)),
                downloadedBytes = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
                ),
                totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
            )
        }
    }

    private companion object {
        const val UPDATE_DIRECTORY = "updates"
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        const val POLL_INTERVAL_MILLIS = 500L
    }
}
