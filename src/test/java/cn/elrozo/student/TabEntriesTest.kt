package cn.elrozo.student

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.elrozo.student.ui.booking.fillSlot
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The entries of the pass and profile tabs, the VIP marks and the profile stats, from the launcher. */
@RunWith(RobolectricTestRunner::class)
class TabEntriesTest : LauncherTest() {
    @Before
    fun signedIn() {
        login()
    }

    private fun open(entry: String, shown: String) {
        val node = hasText(entry) and hasClickAction()
        // The profile reloads its stats each time it shows: a tap while 加载中… gives way to them can miss its row.
        compose.waitUntilShown { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() && compose.onAllNodesWithText("加载中…").fetchSemanticsNodes().isEmpty() }
        compose.onAllNodes(node)[0].performScrollTo().performClick()
        compose.waitUntilShown(shown)
    }

    private fun tab(label: String) = compose.onAllNodesWithText(label)[0].performClick()

    @Test
    fun passPageEntriesOpenTheRealExamTheLightGroupsTheFieldLessonsAndTheCoachList() {
        launch().use { scenario ->
            closeMijiPopup()
            open("仿真考试", "考试须知:")
            scenario.pressBack()
            compose.onNodeWithText("科目三").performClick()
            // No field chosen yet: the light page opens on the city's first field, not on a field "0",
            // and keeps it as the k3 field, which 更多 and 陪练 need.
            open("灯光模拟练习", "灯光组1")
            scenario.pressBack()
            compose.waitUntilShown("广州华快科目三考场")
            open("更多", "科三真实考场")
            scenario.pressBack()
            open("陪练", "陪练列表")
        }
    }

    @Test
    fun profileRowsOpenBookingsCoachesAndTheClaimForm() {
        launch().use { scenario ->
            closeMijiPopup()
            tab("个人中心")
            open("我的约课", "点击约课")
            scenario.pressBack()
            open("预约练车", "查看预约情况")
            // Booked on the coach page entered from here: Back from the fresh list returns to the tab.
            compose.waitUntilShown("点击预约")
            compose.onAllNodesWithText("点击预约")[0].performClick()
            compose.fillSlot(hour = "10", note = "")
            compose.onNodeWithText("提交").performClick()
            compose.waitUntilShown("点击约课")
            scenario.pressBack()
            open("不过补偿", "理赔申请")
            assertEquals(1 to true, ShadowToast.shownToastCount() to ShadowToast.showedToast("预约成功"))
        }
    }

    @Test
    fun vipShowsFromThePurchaseStateNotTheLogin() {
        launch().use {
            closeMijiPopup()
            compose.waitUntilShown("VIP 学习进度（开通 VIP 后解锁全部内容）")
            tab("个人中心")
            compose.waitUntilShown("ID：1001")
            compose.onNodeWithText("开通 VIP 享全部权益").assertExists()
            compose.onNodeWithText("VIP").assertDoesNotExist()

            stub.markPaid("1001")
            tab("通关")
            compose.waitUntilShown("VIP 学习进度")
            tab("个人中心")
            compose.waitUntilShown("VIP")
            compose.onNodeWithText("VIP 会员权益").assertExists()
        }
    }

    @Test
    fun theStatsCountAQuestionAnsweredSinceTheTabLastShowed() {
        launch().use { scenario ->
            closeMijiPopup()
            tab("个人中心")
            compose.waitUntilShown("0%")
            tab("通关")
            open("顺序练习", "12个月")
            open("12个月", "回答正确")
            scenario.pressBack()
            tab("个人中心")
            compose.waitUntilShown("100%")
        }
    }
}
