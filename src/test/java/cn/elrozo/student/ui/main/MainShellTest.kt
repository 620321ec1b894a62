/*
 * Runs the main shell signed out, with every repository the container supplies, and checks Back
 * across the bottom tabs. Back from another tab returns to the pass tab, which shows 科目一. The
 * first Back there only shows a press-again toast, and the next one calls onExit. Back goes
 * through the activity's OnBackPressedDispatcher on the UI thread, the same path a system Back
 * takes.
 */
package cn.elrozo.student.ui.main

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitUntilShown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** MainShell on the container's repositories as MainRoute passes them, signed out. */
@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    /**
     * Here the activity and compose rules wrap the stub rule, but the container is read only
     * inside the test body, after every rule has started.
     */
    @get:Rule(order = 0)
    val activityRule = ComponentActivityRule()

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule(order = 2)
    val stub = StubServerRule()

    /**
     * Counts onExit calls; it must stay 0 until the second Back on the pass tab.
     */
    private var exits = 0

    /**
     * Dispatching on the UI thread and then waiting for idle lets the shell's back handlers run
     * and recompose before the next assertion reads the screen.
     */
    private fun pressBack() {
        composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
        composeRule.waitForIdle()
    }

    @Test
    fun tabsSwitchBackReturnsToPassAndASecondBackExits() {
        val container = stub.container
        composeRule.setContent {
            StudentTheme {
                MainShell(
                    session = null,
                    isMember = false,
                    practicalRepository = container.practicalRepository,
                    practicalSelectionStore = container.practicalSelectionStore,
                    purchaseRepository = container.purchaseRepository,
                    theoryRepository = container.theoryRepository,
                    mijiRepository = container.mijiRepository,
                    userRepository = container.userRepository,
                    schoolRepository = container.schoolRepository,
                    schoolLocationProvider = container.schoolLocationProvider,
                    cdnBaseUrl = container.config.cdnBaseUrl,
                    mediaBaseUrl = container.config.mediaBaseUrl,
                    // As MainRoute passes it once the miji popup was seen this session: the popup
                    // would otherwise take the first Back whenever its catalog loads.
                    mijiPopupSuppressed = true,
                    onOpenPracticalContent = {},
                    onOpenRoute = {},
                    onExit = { exits++ },
                )
            }
        }
        composeRule.waitUntilShown("科目一")

        // The school tab is visited before the profile tab, so Back has two earlier tabs to choose
        // from. It must still land on the pass tab showing 科目一.
        composeRule.onNodeWithText("驾校").performClick()
        composeRule.waitUntilShown("帮我找驾校")
        composeRule.onNodeWithText("个人中心").performClick()
        composeRule.waitUntilShown("点击登录")

        pressBack()
        composeRule.waitUntilShown("科目一")
        assertTrue(composeRule.onAllNodesWithText("点击登录").fetchSemanticsNodes().isEmpty())
        assertEquals(0, exits)

        pressBack()
        // ShadowToast keeps the latest toast text, so it can be read right after pressBack's idle
        // wait with no polling.
        assertEquals("再按一次退出百分驾考", ShadowToast.getTextOfLatestToast())
        assertEquals(0, exits)
        pressBack()
        assertEquals(1, exits)
    }
}
