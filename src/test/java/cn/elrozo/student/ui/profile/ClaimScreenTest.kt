/*
 * Exercises the claim form against the stub server. The stub rule starts first, and the learner
 * logs in before the content is set. Each test fills the two text fields, optionally picks a date,
 * and taps 保存. A valid fill opens a confirmation dialog whose 确定申请 sends the claim, which the test
 * then reads from the stub's stored claims. Invalid input is checked through Robolectric's latest
 * toast and an empty claim store.
 */
package cn.elrozo.student.ui.profile

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitUntilShown
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The pass-guarantee claim form on the container's UserRepository, logged in as xueyuan01. */
@RunWith(RobolectricTestRunner::class)
// The date picker dialog is taller than the default 470dp screen.
@Config(qualifiers = "w411dp-h891dp")
class ClaimScreenTest {
    /**
     * Outermost, so the server and its container exist before the activity and compose rules use
     * them.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val activity = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun show() {
        // Logging in before setContent means the session exists by the time the screen first
        // composes.
        runBlocking { stub.container.authRepository.loginWithPassword("xueyuan01", "123456") }
        compose.setContent {
            StudentTheme { ClaimScreen(repository = stub.container.userRepository, onBack = {}, onOpenAgreement = {}) }
        }
    }

    /** Types the ID and name, picks the 20th of the shown month (once: it stays filled), and taps 保存. */
    private fun fill(idNumber: String, realName: String, pickDate: Boolean = true) {
        // Each field is cleared before typing because the second fill in the refusal test reuses
        // fields that already hold text.
        idField().performTextClearance()
        idField().performTextInput(idNumber)
        nameField().performTextClearance()
        nameField().performTextInput(realName)
        if (pickDate) pickThe20th()
        compose.onNodeWithText("保存").performClick()
    }

    private fun pickThe20th() {
        compose.onNodeWithText("请输入考试日期").performClick()
        // A day reads as its date ("Sunday, December 20, 2026"); the pager also holds the months
        // beside the shown one, so tap the 20th on screen.
        compose.onAllNodes(hasText(" 20, 20", substring = true) and hasClickAction()).let { days ->
            (0 until days.fetchSemanticsNodes().size).map { days[it] }.first { runCatching { it.assertIsDisplayed() }.isSuccess }
        }.performClick()
        // Confirms the picked date and closes the picker dialog.
        compose.onNodeWithText("确定").performClick()
    }

    /**
     * The fields are found by position: the first text-input node is the ID and the second is the
     * name, so the order in which the screen composes them matters.
     */
    private fun idField() = compose.onAllNodes(hasSetTextAction())[0]
    private fun nameField() = compose.onAllNodes(hasSetTextAction())[1]

    @Test
    fun aClaimIsSentAndAcknowledged() {
        fill("11010519491231002x", "张三")
        // The ancestor check limits the match to the node inside the dialog, so a node with the
        // same text outside it is not clicked.
        compose.onNode(hasText("确定申请") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntilShown("申请成功")
        compose.onNodeWithText("提交成功，请等待审核", substring = true).assertExists()
        val claim = stub.server.store.claims.values.single()
        // The ID was typed ending in a lower-case x and is expected on the server with an
        // upper-case X.
        assertEquals("11010519491231002X", claim["ident_id"].asString)
        assertEquals("张三", claim["name"].asString)
        // Only the day is fixed, because the month and year are whatever the picker showed when
        // the test ran.
        assertTrue(claim["ks_date"].asString.matches(Regex("""\d{4}-\d{2}-20""")))
        compose.onNodeWithText("完成").performClick()
        compose.onNodeWithText("申请成功").assertDoesNotExist()
    }

    @Test
    fun aBlankNameOrAMalformedIdIsRefusedAndNothingIsSent() {
        // An 18-character ID with a one-space name: the form refuses the blank name with a toast
        // and never opens the dialog.
        fill("110105194912310021", " ")
        assertEquals("请输入真实姓名", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("确定申请").assertDoesNotExist()

        // A 17-character ID with the name valid and the date still filled: the dialog opens, but
        // confirming is refused.
        fill("11010519491231002", "张三", pickDate = false)
        compose.onNode(hasText("确定申请") and hasAnyAncestor(isDialog())).performClick()
        // Polls until the latest toast carries the format error, which arrives only after the
        // confirm tap.
        compose.waitUntilShown { ShadowToast.getTextOfLatestToast() == "身份证号码格式有误，请重新输入" }
        assertTrue(stub.server.store.claims.isEmpty())
    }
}
