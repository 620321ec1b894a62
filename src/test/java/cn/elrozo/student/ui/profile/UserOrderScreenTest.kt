/*
 * Tests the order list against the stub server in three states. A user marked paid sees orders and
 * can open one. A logged-in unpaid user sees the empty state. A screen composed before login shows
 * the load error and recovers through retry. showOrders composes the screen with a click callback
 * the caller supplies, and waitForText polls the semantics tree for up to 5 s.
 */
package cn.elrozo.student.ui.profile

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.ui.theme.StudentTheme
import kotlinx.coroutines.runBlocking
import cn.elrozo.student.data.user.UserOrder
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * UserOrderScreen on the container's UserRepository. The stub's users are unpaid unless a test marks
 * one paid; five orders fit on one page, so paging isn't reached.
 */
@RunWith(RobolectricTestRunner::class)
class UserOrderScreenTest {
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    @get:Rule(order = 1)
    val composeRule = createComposeRule()

    @get:Rule(order = 2)
    val stub = StubServerRule()

    private val container get() = stub.container

    /**
     * The click callback defaults to doing nothing for tests that never open an order.
     */
    private fun showOrders(onOrderClick: (UserOrder) -> Unit = {}) = composeRule.setContent {
        StudentTheme { UserOrderScreen(repository = container.userRepository, onBack = {}, onOrderClick = onOrderClick) }
    }

    @Test
    fun aPaidUsersOrdersAreListedAndOneIsOpened() {
        // Test-only: the one way a user becomes a paying one.
        stub.markPaid("1001")
        runBlocking { container.authRepository.loginWithPassword("xueyuan01", "123456") }
        val opened = mutableListOf<UserOrder>()
        showOrders { opened += it }
        waitForText("科目二精讲课程")
        composeRule.onNodeWithText("科目四VIP").assertExists()
        composeRule.onNodeWithText("科目二精讲课程").performClick()
        // runOnIdle lets the click finish first; exactly one order, the tapped one, must have been
        // passed to the callback.
        composeRule.runOnIdle { assertEquals(listOf("科目二精讲课程"), opened.map { it.title }) }
    }

    @Test
    fun anUnpaidUserSeesTheEmptyState() {
        runBlocking { container.authRepository.loginWithPassword("xueyuan01", "123456") }
        showOrders()
        waitForText("暂无订单")
        // With no orders there is no 下一页 control.
        composeRule.onNodeWithText("下一页").assertDoesNotExist()
    }

    @Test
    fun aFailedLoadShowsTheReasonAndRetryLoadsAgain() {
        // Nothing is logged in yet, so the first load fails and the screen shows the reason.
        showOrders()
        waitForText("请先登录")
        runBlocking { container.authRepository.loginWithPassword("xueyuan01", "123456") }
        // After logging in, the retry loads again and this time reaches the empty state.
        composeRule.onNodeWithText("重试").performClick()
        waitForText("暂无订单")
        composeRule.onNodeWithText("请先登录").assertDoesNotExist()
    }

    private fun waitForText(text: String) =
        composeRule.waitUntil(timeoutMillis = 5_000) { composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
