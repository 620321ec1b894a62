package cn.elrozo.student.ui.light

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.ui.theme.StudentTheme
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The 3D landing with the container's LightRepository and PracticalSelectionStore, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class LightVirtualLandingScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val host = ComponentActivityRule()

    @get:Rule(order = 2)
    val composeRule = createAndroidComposeRule<ComponentActivity>()

    private val paid = mutableListOf<Pair<String, String>>()
    private val started3D = mutableListOf<String>()

    private fun show(initialFieldId: String) = composeRule.setContent {
        StudentTheme {
            LightVirtualLandingScreen(
                repository = stub.container.lightRepository,
                selectionStore = stub.container.practicalSelectionStore,
                loggedIn = true,
                initialFieldId = initialFieldId,
                onBack = {},
                onOpenFreePractice = {},
                onStart3D = { started3D += it },
                onRequireLogin = {},
                onPay = { price, fieldId -> paid += price to fieldId },
            )
        }
    }

    private fun waitForText(text: String) = composeRule.waitUntil(timeoutMillis = 8_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Leaves for the pay page and comes back: the activity stops and starts again. */
    private fun returnFromPayment() {
        composeRule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        composeRule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun fieldIsPickedBoughtAndReCheckedAfterPaying() {
        runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }
        // No field given and none stored: Guangzhou's first field, locked for this learner.
        show("")
        waitForText("立即开通")
        composeRule.onNodeWithText("华快").performClick()
        waitForText("广州番禺科目三考场")
        composeRule.onNodeWithText("广州番禺科目三考场").performClick()
        composeRule.waitUntil(timeoutMillis = 5_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            runBlocking { stub.container.practicalSelectionStore.selection.first().k3Field?.id } == "3002"
        }
        waitForText("番禺")
        composeRule.onNodeWithText("按考场开通").assertExists()
        // Buy: the confirm sheet, then the pay page for this field's price.
        composeRule.onNodeWithText("立即开通").performClick()
        waitForText("确定购买")
        composeRule.onNodeWithText("确定购买").performClick()
        assertEquals(listOf("39.9" to "3002"), paid)
        // Back without paying: the re-check keeps the field locked and starts nothing.
        returnFromPayment()
        waitForText("立即开通")
        val landing = ViewModelProvider(composeRule.activity)["light-landing-", LightVirtualLandingViewModel::class.java]
        composeRule.waitUntil(timeoutMillis = 15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            !landing.state.value.isConfirmingPaid
        }
        assertTrue(started3D.isEmpty())
        // Paid this time: the re-check after coming back unlocks 3D and starts it.
        composeRule.onNodeWithText("立即开通").performClick()
        waitForText("确定购买")
        composeRule.onNodeWithText("确定购买").performClick()
        stub.markPaid("1001")
        returnFromPayment()
        waitForText("当前考场 3D 灯光已开通")
        // The poll still runs its five rounds (1.5 s apart) before it starts 3D.
        composeRule.waitUntil(timeoutMillis = 15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            started3D.isNotEmpty()
        }
        assertEquals(listOf("3002"), started3D)
    }
}
