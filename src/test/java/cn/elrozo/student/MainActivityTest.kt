/*
 * Drives the whole app from MainActivity, with LauncherTest providing the stub server, the compose
 * rule and the launch, login and popup helpers. Each test clears the stored preferences through
 * launch, then moves through screens only by tapping texts and waiting for texts to appear. A test
 * that calls login() before launch starts the app with a stored session, while the others start
 * logged out. Assertions are mostly waits: a test fails when an expected text does not show within
 * the five seconds that waitUntilShown allows.
 */
package cn.elrozo.student

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cn.elrozo.student.data.session.AuthSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app from its launcher activity: MainActivity → StudentApp → the NavHost, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : LauncherTest() {
    /**
     * Starts with consent not given, so the privacy guide shows before anything else. After
     * agreeing and closing the popup, the personal tab offers the login entry because no session
     * is stored.
     */
    @Test
    fun firstStartWalksThePrivacyGateTheTabsTheLoginAndAGatedRoute() {
        launch(consented = false).use {
            compose.waitUntilShown("个人信息保护指引")
            compose.onNodeWithText("同意").performClick()
            closeMijiPopup()
            // More than one node can carry this text, so the first is tapped.
            compose.onAllNodesWithText("个人中心")[0].performClick()
            compose.waitUntilShown("点击登录")

            // 我的订单 is gated: logged out it opens the login, which then returns to the tab.
            compose.onNodeWithText("我的订单").performScrollTo().performClick()
            // The first tap on the gated entry led to the login. The name shown afterwards means
            // that the login finished and the app returned to the tab.
            loginWithPassword()
            compose.waitUntilShown("小林")
            // With a session now stored, the same tap gets past the gate and shows the empty order
            // list.
            compose.onNodeWithText("我的订单").performScrollTo().performClick()
            compose.waitUntilShown("暂无订单")
            // A session that ends while the orders show gives way to the login, not a lasting spinner.
            runBlocking { sessionStore.clear() }
            compose.waitUntilShown("密码登录")
        }
    }

    /**
     * The link's query values reappear in the key: did=42, stage=k1 and car=B2 show as d=42, s=k1
     * and c=B2.
     */
    @Test
    fun aMijiLinkFromOutsideOpensTheCatalogueWithItsKey() {
        launch(link = "https://learner.example/app/miji/share?stage=k1&car=B2&did=42").use {
            compose.waitUntilShown("货车全科秘籍合集")
            compose.onNodeWithText("科目一速记秘籍").assertExists()
            compose.onNodeWithText("激活密钥").performClick()
            compose.onNodeWithText("#MJ:d=42&s=k1&c=B2#").assertExists()
        }
    }

    @Test
    fun theAppSchemeLinkFallsBackToTheFirstStageAndTakesTheDriverAndCode() {
        // %20 decodes to a space, so the link's code is " AB12 ". The key shown is "AB12", which
        // proves the surrounding spaces are dropped.
        launch(link = "baifenjiakao://miji?stage=k9&driver=moto&code=%20AB12%20").use {
            compose.waitUntilShown("摩托车全科秘籍合集")
            compose.onNodeWithText("已解锁完整版").assertExists()
            compose.onNodeWithText("激活密钥").performClick()
            compose.onNodeWithText("AB12").assertExists()
        }
    }

    @Test
    fun legacyPathsOpenTheirScreensAndTheUnsupportedAndErrorDialogsShowOtherwise() {
        // The session is stored before launch, so the app opens logged in.
        login()
        launch().use { scenario ->
            closeMijiPopup()
            compose.onNodeWithText("科目一").performClick()
            compose.onNodeWithText("模拟考试").performClick()
            compose.waitUntilShown("模拟考试 （有语音有技巧）")
            // Back leaves the exam list, and the wait for 科目三 holds until the previous page is
            // showing again.
            scenario.pressBack()

            // With no k3 field chosen, a field lesson hands pages/index/k3Lesson with a blank field_id.
            compose.waitUntilShown("科目三")
            compose.onNodeWithText("科目三").performClick()
            compose.waitUntilShown("华快考场线路一 全程实拍讲解")
            compose.onNodeWithText("华快考场线路一 全程实拍讲解").performScrollTo().performClick()
            compose.waitUntilShown("暂不支持")
            compose.onNodeWithText("该功能当前不可用").assertExists()
            compose.onNodeWithText("确定").performClick()
            // The dialog must be gone before the next tab tap, otherwise the tap could land on it.
            compose.waitUntilShown { compose.onAllNodesWithText("暂不支持").fetchSemanticsNodes().isEmpty() }

            // No app on this phone takes market:// links.
            shadowOf(app).checkActivities(true)
            compose.onAllNodesWithText("个人中心")[0].performClick()
            compose.onNodeWithText("给我们评分").performScrollTo().performClick()
            // The error dialog appears because the shadow application reports unmatched activities
            // once checkActivities(true) is set above.
            compose.waitUntilShown("操作失败")
            compose.onNodeWithText("未找到可打开应用详情的应用市场").assertExists()
            compose.onNodeWithText("知道了").performClick()
            compose.waitUntilShown { compose.onAllNodesWithText("操作失败").fetchSemanticsNodes().isEmpty() }
        }
    }

    /**
     * An unpaid learner who taps the VIP offer is sent to the login. Once logged in, the app goes
     * on to the payment, and the offer is no longer on screen.
     */
    @Test
    fun afterLoginTheLearnerContinuesToThePaymentThatAskedForIt() {
        launch().use {
            closeMijiPopup()
            compose.onNodeWithText("科目一").performClick()
            compose.onNodeWithText("顺序练习").performClick()
            compose.waitUntilShown("开通 VIP")
            compose.onNodeWithText("开通 VIP").performClick()
            loginWithPassword()
            compose.waitUntilShown("支付")
            compose.onNodeWithText("开通 VIP").assertDoesNotExist()
        }
    }

    /**
     * Logs in a phone number by SMS. stub.smsCode reads the code the stub issued for that number,
     * so the test types the same code the app asked for.
     */
    @Test
    fun aNewLearnerGoesToStudyProgressAfterLogin() {
        launch().use {
            closeMijiPopup()
            compose.onAllNodesWithText("个人中心")[0].performClick()
            compose.onNodeWithText("点击登录").performClick()
            compose.waitUntilShown("获取验证码")
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("13700137001")
            compose.onNodeWithText("获取验证码").performClick()
            compose.waitUntilShown("验证码已发送")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput(stub.smsCode("13700137001"))
            compose.onNodeWithText("我已阅读并同意").performClick()
            compose.onNodeWithText("登 录").performClick()
            // The study progress screen shows both enrolment choices.
            compose.waitUntilShown("未报名")
            compose.onNodeWithText("已报名").assertExists()
        }
    }

    /**
     * Runs the same check for two sessions in turn, one refused and one expired. The app, launched
     * over each one, must clear the store and show the login entry.
     */
    @Test
    fun aRefusedOrExpiredTokenSignsOut() {
        val login = login().session
        val refused = AuthSession("revoked", "", 0, "{}", login.group, "device")
        // The expiry is the current epoch second minus 60, so the session ran out a minute ago.
        val expired = login.copy(expiresAtEpochSeconds = System.currentTimeMillis() / 1000 - 60)
        for (session in listOf(refused, expired)) {
            runBlocking { sessionStore.save(session) }
            // The miji popup counts as seen today: none covers the tabs, whatever the first calls answer.
            launch(mijiPopupSeen = true).use {
                // The store clears first, so this wait holds before the tab is checked.
                compose.waitUntilShown { runBlocking { sessionStore.current() } == null }
                // The tabs learn of the cleared session a moment after the store: the tab is tapped until it shows the login entry.
                compose.waitUntilShown {
                    compose.onAllNodesWithText("个人中心")[0].performClick()
                    compose.onAllNodesWithText("点击登录").fetchSemanticsNodes().isNotEmpty()
                }
            }
        }
        // The second pass also ended with no session.
        assertNull(runBlocking { sessionStore.current() })
    }
}
