/*
 * Drives the payment status screen for one fixed trade number through the container's payment
 * repository and the stub server, checking the pending, paid and refused states. Each test logs
 * in, or deliberately does not, around showing the screen, because the status query only succeeds
 * with a stored session. Marking account 1001 paid on the stub then lets a retry tap turn the
 * pending state into success.
 */
package cn.elrozo.student.ui.payment

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The payment status page with the container's PaymentRepository, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class PaymentStatusScreenTest {
    /**
     * Order 0 makes the stub the outermost rule, so its container exists before the activity and
     * compose rules run and the screen is composed.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val activity = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private fun login() = runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }

    private fun show(onDone: () -> Unit = {}) = compose.setContent {
        StudentTheme {
            PaymentStatusScreen(repository = stub.container.paymentRepository, tradeNumber = TRADE, onDone = onDone)
        }
    }

    @Test
    fun anUnpaidOrderIsQueriedAgainUntilPaid() {
        login()
        // Counts onDone calls; the paid flow must raise it exactly once, on the final tap.
        var done = 0
        show(onDone = { done++ })
        compose.waitForText("支付确认中")
        compose.onNodeWithText(TRADE).assertExists()
        compose.onNodeWithText("￥0.00").assertExists()

        stub.markPaid("1001")
        compose.onNodeWithText("重试查询").performClick()
        compose.waitForText("支付成功")
        compose.onNodeWithText("重试查询").assertDoesNotExist()
        compose.onNodeWithText("完成").performClick()
        assertEquals(1, done)
    }

    @Test
    fun aRefusedQueryShowsWhyAndRetries() {
        // No session: the server answers 401.
        show()
        compose.waitForText("HTTP 401 Unauthorized")
        compose.onNodeWithText("支付确认中").assertDoesNotExist()

        // Logging in only stores a session; the screen queries again only after the retry tap
        // below.
        login()
        compose.onNodeWithText("重试").performClick()
        compose.waitForText("支付确认中")
    }

    private companion object {
        const val TRADE = "T2027121600001"
    }
}
