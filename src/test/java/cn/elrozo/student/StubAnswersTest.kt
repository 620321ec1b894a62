/*
 * Checks two stub answers by driving the app from its launcher: one to the k3 page's 3D light
 * landing, and one to a paid learner's course order page. The second reads the URL that the
 * WebView last loaded through its Robolectric shadow.
 */
package cn.elrozo.student

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Stub answers the app reads, from the launcher: the k3 page's 3D light landing and a paid learner's course order page. */
@RunWith(RobolectricTestRunner::class)
class StubAnswersTest : LauncherTest() {
    @Test
    fun lightSimulationOnTheK3PageOpensThe3DLanding() {
        launch().use {
            closeMijiPopup()
            compose.onNodeWithText("科目三").performClick()
            compose.waitUntilShown("灯光模拟")
            compose.onNodeWithText("灯光模拟").performScrollTo().performClick()
            compose.waitUntilShown("3D灯光练习")
        }
    }

    @Test
    fun aPaidLearnersCourseOrderOpensItsPageOnTheH5Base() {
        // The account is marked as paid before login, so the orders list has a course order to
        // open.
        stub.markPaid("1001")
        login()
        launch(mijiPopupSeen = true).use { scenario ->
            compose.onAllNodesWithText("个人中心")[0].performClick()
            compose.waitUntilShown("我的订单")
            compose.onNodeWithText("我的订单").performScrollTo().performClick()
            compose.waitUntilShown("科目二精讲课程")
            compose.onNodeWithText("科目二精讲课程").performClick()
            compose.waitUntilShown("订单内容")
            scenario.onActivity {
                val url = shadowOf(findWebView(it.window.decorView)).lastLoadedUrl
                // The loaded URL must be the H5 base from BuildConfig followed by the order's page
                // path.
                assertEquals("${BuildConfig.STU_H5_BASE_URL}files/page/item-7231.html", url)
            }
        }
    }
}
