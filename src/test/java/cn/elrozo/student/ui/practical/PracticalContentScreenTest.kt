/*
 * Shows the k2 content screen for a lesson and field held in Compose state, and checks its gate.
 * An unpaid learner gets the unlock button wired to onBuy. A paid learner's lesson is checked
 * against the selected field and then loaded in a WebView from the H5 base. Changing lessonId or
 * fieldId recomposes the one screen, so a single test walks through the missing-field,
 * wrong-lesson and bought-lesson states in turn.
 */
package cn.elrozo.student.ui.practical

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.elrozo.student.BuildConfig
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.findWebView
import cn.elrozo.student.ui.theme.StudentTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The k2 course, opened when its lesson is bought, otherwise offered for unlocking. */
@RunWith(RobolectricTestRunner::class)
class PracticalContentScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val host = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Counts onBuy calls; only the unlock tap may raise it.
     */
    private var buys = 0
    /**
     * Compose state, so assigning either property in a test recomposes the shown screen with the
     * new value.
     */
    private var lessonId by mutableStateOf("7231")
    private var fieldId by mutableStateOf("2001")

    private fun login() = runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }

    private fun waitForText(text: String) =
        compose.waitUntil(timeoutMillis = 5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // The stub serves plain HTTP, so the app's own HTTPS H5 base stands for the site.
    private fun show() = compose.setContent {
        StudentTheme {
            PracticalContentScreen(
                practicalRepository = stub.container.practicalRepository,
                purchaseRepository = stub.container.purchaseRepository,
                lessonId = lessonId,
                cityId = "440100",
                driver = "c",
                fieldId = fieldId,
                h5BaseUrl = BuildConfig.STU_H5_BASE_URL,
                onBack = {},
                onBuy = { buys++ },
            )
        }
    }

    @Test
    fun anUnpaidLearnerReachesTheUnlock() {
        login()
        show()
        waitForText("当前课程尚未购买")
        compose.onNodeWithText("科二课程").assertExists()
        compose.onNodeWithText("解锁科二权益").performClick()
        assertEquals(1, buys)
    }

    @Test
    fun aBoughtCourseIsCheckedAgainstTheFieldAndTheH5Origin() {
        stub.markPaid("1001")
        login()
        // With an empty field id the screen stops at the prompt to choose a k2 field.
        fieldId = ""
        show()
        waitForText("请先选择科二考场")

        // Bought, but not the course the field's home returns.
        fieldId = "2001"
        // The learner is paid, yet vip-k1 is not among the courses the stub returns for field
        // 2001, so the screen reports that mismatch.
        lessonId = "vip-k1"
        waitForText("当前考场未返回该科二课程")

        // The bought course: its page lies on the H5 base and opens.
        lessonId = "7231"
        waitForText("科目二精讲课程")
        compose.waitForIdle()
        // The page URL is the H5 base followed by files/page/item-<lessonId>.html, so lesson 7231
        // gives files/page/item-7231.html.
        assertEquals("${BuildConfig.STU_H5_BASE_URL}files/page/item-7231.html", shadowOf(findWebView(compose.activity.window.decorView)).lastLoadedUrl)
        assertEquals(0, buys)
    }
}
