/*
 * Tests the miji centre with the container's miji repository. It covers browsing by car type and
 * stage, reading the free stage's PDF, activating a key that is typed, taken from the clipboard or
 * passed with the route, and the login check on buying. show renders MijiCenterScreen with a
 * stage, driver, auto-redeem token and login lambda. When that lambda reads Compose state,
 * flipping the state recomposes the screen as if the learner had just logged in.
 */
package cn.elrozo.student.ui.miji

import android.content.ClipData
import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The miji centre with the container's MijiRepository, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MijiCenterScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val activity = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Stores a session in the container; the screen learns of it only through the loggedIn lambda
     * given to show.
     */
    private fun login() = runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }

    /**
     * Polls for up to five seconds until the latest toast text matches.
     */
    private fun waitForToast(text: String) =
        compose.waitUntil(timeoutMillis = 5_000) { ShadowToast.getTextOfLatestToast() == text }

    /** As mijiCenterContent calls it: the route's stage, driver and token, the login state and three callbacks. */
    private fun show(
        stage: String = "pre",
        driver: String = "small",
        token: String = "",
        loggedIn: () -> Boolean = { false },
        onLogin: () -> Unit = {},
        onBuy: (String) -> Unit = {},
    ) = compose.setContent {
        StudentTheme {
            // loggedIn() is called during composition, so a lambda that reads mutableStateOf makes
            // the screen recompose when that state changes.
            MijiCenterScreen(
                repository = stub.container.mijiRepository,
                initialStage = stage,
                initialDriver = driver,
                autoRedeemToken = token,
                loggedIn = loggedIn(),
                onBack = {},
                onLogin = onLogin,
                onBuy = onBuy,
            )
        }
    }

    @Test
    fun browseTheCatalogueByCarTypeAndStage() {
        // A licence class in the route is taken as its car type: B2 is a truck.
        show(stage = "k1", driver = "B2")
        compose.waitForText("货车全科秘籍合集")
        compose.onNodeWithText("科目一速记秘籍").assertExists()
        compose.onNodeWithText("先免费试读前 2 页 PDF ›").assertExists()
        // The truck catalogue for k1 shows exactly two unlock buttons.
        assertEquals(2, compose.onAllNodesWithText("解锁 ›").fetchSemanticsNodes().size)

        compose.onNodeWithText("摩托车 D/E/F").performClick()
        compose.waitForText("摩托车全科秘籍合集")
        compose.onNodeWithText("科目二").performClick()
        // Stage two has no motorbike guide here, so it shows the unsupported notice and no
        // long-image offer.
        compose.onNodeWithText("该阶段暂不支持当前车型").assertExists()
        compose.onNodeWithText("手机端 1080P 高清大字长图", substring = true).assertDoesNotExist()

        // The pre-registration stage shows as unlocked, with a three-page PDF.
        compose.onNodeWithText("报名前").performClick()
        compose.onNodeWithText("已解锁完整版").assertExists()
        compose.onNodeWithText("阅读完整版 PDF（共 3 页 · 大字护眼）").assertExists()
    }

    @Test
    fun readTheFreeStagePdfInTheApp() {
        show()
        compose.waitForText("阅读完整版 PDF（共 3 页 · 大字护眼）")
        compose.onNodeWithText("阅读完整版 PDF（共 3 页 · 大字护眼）").performClick()
        // The stub's PDF is downloaded and passes the viewer's check, but PdfRenderer has no
        // Robolectric shadow: opening it throws, so the viewer ends on its error view.
        compose.waitForText("重新下载")
        // These two checks rule out download and format errors, so the retry view must come from
        // opening the file.
        compose.onNodeWithText("PDF 下载失败", substring = true).assertDoesNotExist()
        compose.onNodeWithText("不是有效 PDF", substring = true).assertDoesNotExist()
        assertEquals(2, compose.onAllNodesWithText("报名前必读").fetchSemanticsNodes().size)

        // Clicking the second back link closes the viewer, which removes the retry button and
        // leaves the centre showing.
        compose.onAllNodesWithText("‹ 返回")[1].performClick()
        compose.onNodeWithText("重新下载").assertDoesNotExist()
        compose.onNodeWithText("报名前必读").assertExists()
    }

    @Test
    fun aTypedKeyIsSentAndTheRefusalShown() {
        login()
        show(loggedIn = { true })
        compose.waitForText("报名前必读")
        compose.onNodeWithText("激活密钥").performClick()
        compose.onNodeWithText("输入课程激活码或秘籍口令", substring = true).assertExists()
        // The spaces are typed on purpose; the check below shows the field keeps the key exactly
        // as typed.
        compose.onNodeWithText("秘钥…").performTextInput("  MJ20270001 ")
        compose.onNodeWithText("立即激活").performClick()
        // The stub refuses the key, and the refusal arrives as a toast.
        waitForToast("验证码无效或已失效")
        // A refused key leaves the dialog open with the key in it.
        compose.onNodeWithText("激活秘籍密钥").assertExists()
        compose.onNodeWithText("  MJ20270001 ").assertExists()
        // Waits until the activate button shows again after the refused request.
        compose.waitForText("立即激活")
    }

    @Test
    fun aClipboardKeyIsPrefilledAndALoggedOutLearnerSentToLogin() {
        var logins = 0
        // The key sits between #MJ: and #, and only that part is prefilled into the dialog.
        clipboard.setPrimaryClip(ClipData.newPlainText("miji", "复制这段 #MJ:Ab12# 打开App"))
        show(onLogin = { logins++ })
        compose.waitForText("报名前必读")
        compose.onNodeWithText("激活密钥").performClick()
        compose.onNodeWithText("已自动识别剪贴板专属密钥", substring = true).assertExists()
        compose.onNodeWithText("#MJ:Ab12#").assertExists()

        // When logged out, the button reads 登录并激活. Pressing it calls onLogin once, shows the login
        // toast and closes the dialog.
        compose.onNodeWithText("登录并激活").performClick()
        assertEquals(1, logins)
        assertEquals("请先登录后激活并绑定秘籍权益", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("激活秘籍密钥").assertDoesNotExist()
    }

    @Test
    fun aLinkKeyWaitsForLoginThenIsRedeemed() {
        var loggedIn by mutableStateOf(false)
        clipboard.setPrimaryClip(ClipData.newPlainText("miji", "#MJ:Ab12#"))
        show(token = "#MJ:d=42&s=k2&c=small#", loggedIn = { loggedIn })
        compose.waitForText("报名前必读")
        // The link's key wins over the clipboard's, and nothing is sent while logged out.
        compose.onNodeWithText("激活密钥").performClick()
        compose.onNodeWithText("#MJ:d=42&s=k2&c=small#").assertExists()
        // No toast yet, so nothing was redeemed while the learner was logged out.
        assertNull(ShadowToast.getTextOfLatestToast())

        login()
        loggedIn = true
        // waitForIdle lets the screen recompose with loggedIn true, which starts the pending
        // redemption, and its refusal comes back as a toast.
        compose.waitForIdle()
        waitForToast("验证码无效或已失效")
    }

    @Test
    fun buyTheCourseOrLogInFirst() {
        var loggedIn by mutableStateOf(false)
        var logins = 0
        val bought = mutableListOf<String>()
        show(loggedIn = { loggedIn }, onLogin = { logins++ }, onBuy = { bought += it })
        compose.waitForText("小车全科秘籍合集")
        compose.onNodeWithText("小车全科秘籍合集").performScrollTo().performClick()
        // When logged out, tapping the course calls onLogin and buys nothing.
        assertEquals(1 to emptyList<String>(), logins to bought)

        login()
        loggedIn = true
        compose.waitForText("小车全科秘籍合集")
        compose.onNodeWithText("激活密钥").performClick()
        compose.onNodeWithText("去购买 ›").performClick()
        // Once logged in, the dialog's buy link passes the course's description to onBuy and
        // closes the dialog, while logins stays at 1.
        assertEquals(1 to listOf("入门、3+1、4+1 三阶段快速上岸"), logins to bought)
        compose.onNodeWithText("激活秘籍密钥").assertDoesNotExist()
    }

    /**
     * The application's clipboard. The clip is set before show so the screen can read it when the
     * dialog opens.
     */
    private val clipboard: ClipboardManager
        get() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
}
