/*
 * Tests the notice list and detail screens against the stub server. Before each test the read-mark
 * DataStore is cleared and the learner logs in. The list test counts the 未读 and 已读 labels and
 * checks that opening a notice reports its id and stores it in the read store. The detail tests
 * compose UserMessageDetailScreen for a known and an unknown id. The known notice's body is found
 * among the Android TextViews in the window; the unknown one must show the server's message and a
 * retry button.
 */
package cn.elrozo.student.ui.profile

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.data.user.messageReadDataStore
import cn.elrozo.student.ui.theme.StudentTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The notice list and detail on the container's UserRepository and MessageReadStore, logged in as xueyuan01. */
@RunWith(RobolectricTestRunner::class)
class UserMessageScreenTest {
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    /**
     * An Android compose rule, so the activity's window is reachable for the TextView search in
     * the detail test.
     */
    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule(order = 2)
    val stub = StubServerRule()

    private val container get() = stub.container

    @Before
    fun logIn() = runBlocking {
        // DataStore keeps one instance per file for the whole JVM, so read marks from an earlier test would remain.
        RuntimeEnvironment.getApplication().messageReadDataStore.edit { it.clear() }
        container.authRepository.loginWithPassword("xueyuan01", "123456")
        // The trailing Unit makes runBlocking, and so this function, return Unit; JUnit needs a
        // void @Before method.
        Unit
    }

    @Test
    fun noticesAreListedAndAnOpenedOneIsMarkedRead() {
        var opened = ""
        composeRule.setContent {
            StudentTheme {
                UserMessageScreen(
                    repository = container.userRepository,
                    readStore = container.messageReadStore,
                    onBack = {},
                    onOpenMessage = { opened = it },
                )
            }
        }
        waitForText("系统维护公告")
        composeRule.onNodeWithText("五一假期练车安排").assertExists()
        // Notices of the other app (app_id 2) are not listed.
        composeRule.onNodeWithText("教练端排课功能上线").assertDoesNotExist()
        // Before any notice is opened all three listed notices read unread; the label is matched
        // exactly, with its two spaces and arrow.
        assertEquals(3, composeRule.onAllNodesWithText("未读  ›").fetchSemanticsNodes().size)

        composeRule.onNodeWithText("五一假期练车安排").performClick()
        // The first 已读 label appears only once the opened notice has been marked read.
        waitForText("已读  ›")
        assertEquals("901", opened)
        // Exactly one id, 901, is stored; the clear in setup keeps earlier tests' marks out of the
        // set.
        assertEquals(setOf("901"), runBlocking { container.messageReadStore.readIds.first() })
        // Opening one notice takes the unread count from 3 to 2.
        assertEquals(2, composeRule.onAllNodesWithText("未读  ›").fetchSemanticsNodes().size)
    }

    @Test
    fun oneNoticeIsShownWithItsBody() {
        showDetail("903")
        waitForText("系统维护公告")
        composeRule.onNodeWithText("2025-02-20 22:00:00").assertExists()
        composeRule.waitForIdle()
        // The body is looked for in Android TextViews rather than Compose text nodes, and only its
        // opening is matched.
        assertTrue(textViews(composeRule.activity.window.decorView).any { it.startsWith("2月21日凌晨1:00至3:00进行系统维护") })
    }

    @Test
    fun anUnknownNoticeShowsTheServersReasonAndRetry() {
        showDetail("999")
        waitForText("消息不存在")
        composeRule.onNodeWithText("重试").assertExists()
    }

    /**
     * Each detail test calls this once, matching the rule's one setContent per test.
     */
    private fun showDetail(id: String) = composeRule.setContent {
        StudentTheme { UserMessageDetailScreen(repository = container.userRepository, messageId = id, onBack = {}) }
    }

    /**
     * A depth-first walk that collects the text of every TextView under the view; views that are
     * neither a TextView nor a group add nothing.
     */
    private fun textViews(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun waitForText(text: String) =
        composeRule.waitUntil(timeoutMillis = 5_000) { composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
