package cn.elrozo.student.ui.update

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.data.network.ApiException
import cn.elrozo.student.waitForText
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowSigningInfo

/**
 * The update prompt of StudentNavigation against the stub server, which lists 1.7.0. DownloadManager
 * runs under Robolectric's shadow: the test plays its part, placing the stub's APK and marking the
 * download done or failed.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateGateTest {
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    @get:Rule(order = 1)
    val composeRule = createComposeRule()

    @get:Rule(order = 2)
    val stub = StubServerRule(httpsCdn = true)

    private val app = RuntimeEnvironment.getApplication()
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    @Test
    fun updateIsDownloadedVerifiedAndInstalled() {
        showPrompt()
        composeRule.onNodeWithText("新增3D灯光模拟练习；修复已知问题").assertExists()
        val request = startDownload()
        val apk = File(request.destination.path!!)
        assertTrue(apk.path.endsWith("/Download/updates/student-1.7.0.apk"))
        // What the platform's parser would read from a 1.7.0 APK signed like the installed app.
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        installed.signingInfo = signedBy("c0ffee")
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.path, PackageInfo().apply {
            packageName = app.packageName
            versionName = "1.7.0"
            longVersionCode = installed.longVersionCode + 1
            signingInfo = signedBy("c0ffee")
        })
        finishDownload(request)
        composeRule.waitForText("安装更新")

        composeRule.onNodeWithText("安装更新").performClick()
        composeRule.waitForText("请允许安装未知应用，返回后再次点击安装")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        composeRule.onNodeWithText("安装更新").performClick()
        composeRule.waitForText("已打开系统安装界面")
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://${app.packageName}.fileprovider/updates/updates/student-1.7.0.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun failedOrUnverifiableDownloadShowsItsMessage() {
        showPrompt()
        startDownload().status = DownloadManager.STATUS_FAILED
        composeRule.waitForText("更新包下载失败", substring = true)

        // The stub's file is a plain zip, not an APK the platform can read.
        val request = startDownload()
        finishDownload(request)
        composeRule.waitForText("无法解析更新包")
        assertFalse(File(request.destination.path!!).exists())
        composeRule.onNodeWithText("立即升级").assertExists()
    }

    @Test
    fun noUpdateForTheSameVersionAndNoneFromOutsideTheHttpsCdn() = runBlocking {
        val repository = stub.container.appUpdateRepository
        assertNull(repository.check("1.7.0"))
        // The server answers the APK on its own http address instead of the CDN's https one.
        stub.server.cdnBaseUrl = stub.server.baseUrl
        val refused = runCatching { repository.check("1.6.30") }.exceptionOrNull()
        assertTrue(refused is ApiException)
        assertEquals("更新包地址无效", refused!!.message)
    }

    /** Hosts the gate as StudentNavigation does and waits for the check against the server. */
    private fun showPrompt() {
        val container = stub.container
        composeRule.setContent {
            AppUpdateGate(
                viewModel(
                    key = "app-update",
                    factory = AppUpdateViewModel.factory(
                        container.appUpdateRepository,
                        container.appUpdateDownloader,
                        container.appUpdateInstaller,
                        "1.6.30",
                    ),
                ),
            )
        }
        composeRule.waitForText("发现新版本 V1.7.0")
    }

    /** Taps upgrade, confirms the metered download, and returns the request DownloadManager got. */
    private fun startDownload(): ShadowDownloadManager.ShadowRequest {
        composeRule.onNodeWithText("立即升级").performClick()
        composeRule.onNodeWithText("确认下载").performClick()
        // A failed download's request is removed, so each attempt leaves one request.
        composeRule.waitUntil(timeoutMillis = 5_000) { downloads.requestCount == 1 }
        val id = app.getSystemService(DownloadManager::class.java)!!.query(DownloadManager.Query()).use {
            it.moveToFirst()
            it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
        }
        val request = shadowOf(downloads.getRequest(id))
        assertEquals("${stub.server.cdnBaseUrl}files/student-1.7.0.apk", request.uri.toString())
        return request
    }

    /** DownloadManager's part: saves the APK the stub serves at the requested path and marks it done. */
    private fun finishDownload(request: ShadowDownloadManager.ShadowRequest) {
        val target = File(request.destination.path!!)
        target.writeBytes(URL("${stub.server.baseUrl}${request.uri.path!!.trimStart('/')}").readBytes())
        request.totalSize = target.length()
        request.bytesSoFar = target.length()
        request.status = DownloadManager.STATUS_SUCCESSFUL
    }

    private fun signedBy(hex: String): SigningInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(hex)))
    }
}
