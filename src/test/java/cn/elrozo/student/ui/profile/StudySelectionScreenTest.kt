/*
 * Tests the first-setup study selection screen against the stub server and the practical selection
 * store. Before each test the store is reset and the learner logs in. The screen is then composed
 * with its selection collected from the store, and 货车 and 科目四 are tapped, leaving only 提交. A
 * successful save changes three things together: the stub's user, the user JSON in the session,
 * and the local selection, and it calls onCompleted. A rejected token leaves all three unchanged
 * and keeps the page.
 */
package cn.elrozo.student.ui.profile

import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.ui.theme.StudentTheme
import com.google.gson.JsonParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** StudySelectionScreen (a phone-sized screen: the page does not scroll) on the container's UserRepository and PracticalSelectionStore, logged in as xueyuan01. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class StudySelectionScreenTest {
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    @get:Rule(order = 1)
    val composeRule = createComposeRule()

    /**
     * Here the stub rule has the highest order, so it sits inside the activity and compose rules.
     */
    @get:Rule(order = 2)
    val stub = StubServerRule()

    private val container get() = stub.container
    /**
     * A getter, so every assertion reads the stub's current record for user 1001.
     */
    private val user get() = stub.server.store.users.getValue("1001")
    private val store get() = container.practicalSelectionStore
    /**
     * A new test instance starts false; only the screen's onCompleted callback sets it.
     */
    private var completed = false

    @Before
    fun openSelection() {
        runBlocking {
            // DataStore keeps one instance per file for the whole JVM: back to the defaults.
            store.selectCity("440100", "广州市")
            // The failed-save test expects k1 and c to still be stored afterwards, so this reset
            // sets its baseline.
            store.selectStudy("k1", "c")
            container.authRepository.loginWithPassword("xueyuan01", "123456")
        }
        composeRule.setContent {
            StudentTheme {
                // The default selection stands until the store's flow emits.
                val selection by store.selection.collectAsState(PracticalSelection())
                StudySelectionScreen(
                    selection = selection,
                    isFirstSetup = true,
                    repository = container.userRepository,
                    selectionStore = store,
                    onBack = {},
                    onCompleted = { completed = true },
                )
            }
        }
        // The failed-save test finds the store still at k1 and c after these taps, so tapping
        // alone does not write the selection that test reads.
        composeRule.onNodeWithText("货车").performClick()
        composeRule.onNodeWithText("科目四").performClick()
    }

    @Test
    fun licenceTypeAndSubjectAreSavedOnTheServerAndLocally() {
        composeRule.onNodeWithText("提交").performClick()
        await { completed }
        composeRule.onNodeWithText("学习信息保存成功").assertExists()
        // Tapping 货车 and 科目四 gives car type b and km 4 on the server, with isStudy 1.
        assertEquals(Triple("b", 4, 1), Triple(user.carType, user.km, user.isStudy))
        val stored = runBlocking { JsonParser.parseString(container.sessionStore.current()!!.userJson).asJsonObject }
        // asString reads a JSON number or a string alike, so this passes whether the session JSON
        // holds 4 or "4".
        assertEquals(listOf("b", "4", "1"), listOf("car_type", "km", "is_study").map { stored.get(it).asString })
        val selection = runBlocking { store.selection.first() }
        // The stored subject and driver are k4 and b, the same choice the server received.
        assertEquals("k4" to "b", selection.studySubject to selection.driver)
    }

    @Test
    fun aFailedSaveKeepsTheLocalSelectionAndStaysOnThePage() {
        // The session's token has run out on the server.
        stub.server.store.tokens.clear()
        composeRule.onNodeWithText("提交").performClick()
        // Waits for the screen to show the refusal, whose text contains HTTP 401.
        waitForText("HTTP 401", substring = true)
        composeRule.onNodeWithText("提交").assertExists()
        assertFalse(completed)
        // c, 1 and 1 are the stub user's values before the test, so the server record is
        // unchanged.
        assertEquals(Triple("c", 1, 1), Triple(user.carType, user.km, user.isStudy))
        val selection = runBlocking { store.selection.first() }
        assertEquals("k1" to "c", selection.studySubject to selection.driver)
    }

    /**
     * Polls the semantics tree up to 5 s for a node with the text, or containing it when substring
     * is true.
     */
    private fun waitForText(text: String, substring: Boolean = false) = composeRule.waitUntil(timeoutMillis = 5_000) {
        composeRule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits on what the server or a store holds, letting the main thread run in between. */
    private fun await(condition: () -> Boolean) {
        // Uses wall-clock time: check throws IllegalStateException once 5 s have passed without
        // the condition holding. Idling Compose and then sleeping briefly gives background work
        // and the main looper time between checks.
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not reached in 5 s" }
            composeRule.waitForIdle()
            Thread.sleep(20)
        }
    }
}
