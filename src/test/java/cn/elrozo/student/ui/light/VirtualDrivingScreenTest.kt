package cn.elrozo.student.ui.light

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.ViewModelProvider
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.data.light.VirtualLightHardwareState
import cn.elrozo.student.ui.theme.StudentTheme
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The 3D cockpit drill (VirtualDrivingScreen / VirtualDrivingContent) with the container's
 * LightRepository against the stub server. 3D is locked unless the learner has paid; stub.markPaid
 * (test-only) makes the paying learner.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class VirtualDrivingScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val host = ComponentActivityRule()

    @get:Rule(order = 2)
    val composeRule = createAndroidComposeRule<ComponentActivity>()

    private var purchaseRequested = 0

    private fun show() {
        runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }
        composeRule.setContent {
            StudentTheme {
                VirtualDrivingScreen(
                    repository = stub.container.lightRepository,
                    cdnBaseUrl = stub.container.config.cdnBaseUrl,
                    fieldId = "3001",
                    forwardStart = true,
                    onBack = {},
                    onRequirePurchase = { purchaseRequested++ },
                )
            }
        }
    }

    private val hardware: VirtualLightHardwareState
        get() = ViewModelProvider(composeRule.activity)["light-virtual-3001-true", VirtualDrivingViewModel::class.java]
            .state.value.hardware

    private val helpSteps: List<Int>
        get() = ViewModelProvider(composeRule.activity)["light-virtual-3001-true", VirtualDrivingViewModel::class.java]
            .state.value.helpSteps

    /** Waits through the voice prompt and the answer countdown, moving the looper and compose clock on. */
    private fun waitForText(text: String, seconds: Long = 5) = composeRule.waitUntil(timeoutMillis = seconds * 1_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        composeRule.mainClock.advanceTimeBy(250)
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun press(description: String) = composeRule.onNodeWithContentDescription(description).performClick()

    @Test
    fun guideThenPracticeAndExamJudgeTheCockpitControls() {
        stub.markPaid("1001")
        show()
        waitForText("新手帮助")
        // Guide: the fog switch does nothing while the dial is off; then each control in the
        // guide's order takes its step.
        press("雾灯开关")
        assertFalse(hardware.fogOn)
        press("示廓灯")
        press("近光灯")
        press("雾灯开关")
        press("远光灯")
        composeRule.onNodeWithContentDescription("远近光交替").performTouchInput { down(center); up() }
        val stick = composeRule.onNodeWithContentDescription("转向灯拨杆")
        stick.performTouchInput { swipeLeft() }
        stick.performTouchInput { swipeRight() }
        stick.performTouchInput { swipeRight() }
        press("危险警告灯")
        composeRule.waitForIdle()
        assertEquals(emptyList<Int>(), helpSteps)
        assertEquals(VirtualLightHardwareState(dialLevel = 2, highBeamMode = 0, hazardOn = true, turnSignal = 1, fogOn = true, alternationTriggered = true), hardware)

        // Practice: the field's whole bank; low beam answers "请开启前照灯".
        composeRule.onNodeWithText("灯光练习").performClick()
        composeRule.onNodeWithText("开始练习").performClick()
        waitForText("请开启前照灯")
        press("近光灯")
        waitForText("正确", seconds = 30)
        // The next one wants the high beam; low beam alone is judged wrong.
        composeRule.onNodeWithText("下一题").performClick()
        waitForText("夜间在没有路灯、照明不良条件下行驶")
        waitForText("错误", seconds = 30)
        composeRule.onNodeWithText("再练一次").assertExists()

        // Exam: starts at the opening instruction; doing nothing fails it and stops the exam.
        composeRule.onNodeWithText("模拟考试").performClick()
        composeRule.onNodeWithText("开始考试").performClick()
        waitForText("请开启前照灯")
        waitForText("错误", seconds = 30)
        composeRule.onNodeWithText("再考一次").assertExists()
        composeRule.onNodeWithText("请开启前照灯").assertExists()
        assertEquals(0, purchaseRequested)
    }

    /** At 360dp the fog knob's touch area reaches 示廓灯's centre; the icon, above the knob, takes the tap. */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    fun aTapOnThePositionLightsCentreSetsDial1AndLeavesFogOff() {
        stub.markPaid("1001")
        show()
        waitForText("新手帮助")
        press("近光灯")
        press("示廓灯")
        assertEquals(1 to false, hardware.dialLevel to hardware.fogOn)
    }

    @Test
    fun unpaidLearnerIsSentToBuyAndSeesNoCockpit() {
        show()
        composeRule.waitUntil(timeoutMillis = 5_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            purchaseRequested > 0
        }
        assertEquals(1, purchaseRequested)
        assertTrue(composeRule.onAllNodesWithText("新手帮助").fetchSemanticsNodes().isEmpty())
    }
}
