/*
 * Tests UserProfileScreen against the stub server, where each edit must show up in several places:
 * the stub's user 1001, the user JSON in the stored session, and, for the city, also the practical
 * selection. Setup resets the selection's city, logs in, composes the screen from the session and
 * selection flows, and waits for the nickname 小林 to appear. Server-side changes are awaited with
 * await, which polls while letting the main thread run. Screen changes are awaited with
 * waitForText and waitForGone, and toasts are read through Robolectric's ShadowToast.
 */
package cn.elrozo.student.ui.profile

import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.data.session.boundSchoolId
import cn.elrozo.student.data.session.boundSchoolName
import cn.elrozo.student.ui.theme.StudentTheme
import com.google.gson.JsonParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * UserProfileScreen on the container's repositories and stores, fed the stored session and the
 * practical selection's city as the user-profile destination feeds them, logged in as xueyuan01.
 */
@RunWith(RobolectricTestRunner::class)
class UserProfileScreenTest {
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    @get:Rule(order = 1)
    val composeRule = createComposeRule()

    @get:Rule(order = 2)
    val stub = StubServerRule()

    private val container get() = stub.container
    private val user get() = stub.server.store.users.getValue("1001")

    @Before
    fun openProfile() {
        runBlocking {
            // DataStore keeps one instance per file for the whole JVM: back to the default city.
            container.practicalSelectionStore.selectCity("440100", "广州市")
            container.authRepository.loginWithPassword("xueyuan01", "123456")
        }
        composeRule.setContent {
            StudentTheme {
                // The session starts as null, and the session?.let below composes nothing until a
                // stored session is emitted.
                val session by container.sessionStore.session.collectAsState(null)
                val selection by container.practicalSelectionStore.selection.collectAsState(PracticalSelection())
                session?.let {
                    // The selection's city is passed in as the fallback city.
                    UserProfileScreen(
                        session = it,
                        fallbackCityId = selection.cityId,
                        fallbackCityName = selection.cityName,
                        repository = container.userRepository,
                        schoolRepository = container.schoolRepository,
                        sessionStore = container.sessionStore,
                        selectionStore = container.practicalSelectionStore,
                        onBack = {},
                    )
                }
            }
        }
        // The nickname appears only once the session has loaded and the screen has composed, so
        // the tests begin from a shown profile.
        waitForText("小林")
    }

    @Test
    fun nicknameAndGenderAreSavedOnTheServerAndInTheSession() {
        val field = composeRule.onNode(hasSetTextAction())
        field.performTextClearance()
        // The input has spaces around it, and both the server and the session are expected to hold
        // 林同学, so the saved value is trimmed.
        field.performTextInput("  林同学 ")
        field.performImeAction()
        // Waits until both the server and the session hold the new name, as one write may land
        // before the other.
        await { user.nickname == "林同学" && storedUser("nickname") == "林同学" }
        waitForText("林同学")
        assertEquals("林同学", storedUser("nickname"))
        assertEquals("昵称修改成功", ShadowToast.getTextOfLatestToast())

        // Tapping the shown gender 男 opens a choice that offers 女, and 确定 confirms it.
        composeRule.onNodeWithText("男").performClick()
        waitForText("女")
        composeRule.onNodeWithText("女").performClick()
        composeRule.onNodeWithText("确定").performClick()
        // Gender 2 is stored in the session JSON and read back as the string 2.
        await { user.gender == 2 && storedUser("gender") == "2" }
        // The confirm button disappearing shows the choice has closed.
        waitForGone("确定")
        composeRule.onNodeWithText("女").assertExists()
        assertEquals("性别修改成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aBlankNicknameIsNotSentAndOneTheServerRefusesLeavesTheSession() {
        val field = composeRule.onNode(hasSetTextAction())
        field.performTextClearance()
        field.performTextInput("   ")
        field.performImeAction()
        // A blank name sends nothing, so there is no result to wait for; about 250 ms of idling
        // and sleeping gives any request time to show before the checks.
        repeat(5) { composeRule.waitForIdle(); Thread.sleep(50) }
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals("小林", user.nickname)
        assertEquals("小林", storedUser("nickname"))

        // 21 characters: the field takes up to 32, the server at most 20.
        field.performTextClearance()
        field.performTextInput("学".repeat(21))
        field.performImeAction()
        // The refusal comes from the server as a toast, and both the server and the session keep
        // 小林.
        await { ShadowToast.getTextOfLatestToast() == "昵称不能超过20个字" }
        assertEquals("小林", user.nickname)
        assertEquals("小林", storedUser("nickname"))
    }

    @Test
    fun cityIsChangedOnTheServerInTheSessionAndTheSelection() {
        // 广州市 is shown because setup set the selection city to 440100.
        composeRule.onNodeWithText("广州市").performClick()
        waitForText("深圳市")
        composeRule.onNodeWithText("深圳市").performClick()
        composeRule.onNodeWithText("确定").performClick()
        // Choosing 深圳市 stores city id 440300 on the stub's user.
        await { user.cityId == "440300" }
        // The saving indicator going away marks the end of the save.
        waitForGone("保存中…")
        assertEquals("440300" to "深圳市", storedUser("city") to storedUser("city_name"))
        val selection = runBlocking { container.practicalSelectionStore.selection.first() }
        // The city change also reaches the practical selection store, not only the server and the
        // session.
        assertEquals("440300" to "深圳市", selection.cityId to selection.cityName)
        waitForGone("广州市")
        composeRule.onNodeWithText("深圳市").assertExists()
    }

    @Test
    fun schoolIsBoundOnTheServerAndInTheSession() {
        // The school bound at the start is 广州白云驾校, so tapping its name opens the school choice.
        composeRule.onNodeWithText("广州白云驾校").performClick()
        waitForText("广州天河明星驾校")
        composeRule.onNodeWithText("广州天河明星驾校").performClick()
        composeRule.onNodeWithText("确定").performClick()
        // 广州天河明星驾校 is school id 2 on the stub.
        await { user.schoolId == "2" }
        waitForGone("保存中…")
        waitForGone("广州白云驾校")
        composeRule.onNodeWithText("广州天河明星驾校").assertExists()
        val session = runBlocking { container.sessionStore.current()!! }
        // The session helpers return the new school id and name from the stored session.
        assertEquals("2" to "广州天河明星驾校", session.boundSchoolId() to session.boundSchoolName())
    }

    /**
     * Parses the session's user JSON again on every call; the !! and a missing key both throw and
     * fail the test.
     */
    private fun storedUser(key: String): String = runBlocking {
        JsonParser.parseString(container.sessionStore.current()!!.userJson).asJsonObject.get(key).asString
    }

    /**
     * The opposite of waitForText: polls up to 5 s until no node has the text.
     */
    private fun waitForGone(text: String) =
        composeRule.waitUntil(timeoutMillis = 5_000) { composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Waits on what the server or a store holds, letting the main thread run in between. */
    private fun await(condition: () -> Boolean) {
        // Uses wall-clock time: check throws once 5 s have passed without the condition holding.
        // Idling Compose and then sleeping briefly lets queued work run between checks.
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not reached in 5 s" }
            composeRule.waitForIdle()
            Thread.sleep(20)
        }
    }

    /**
     * Polls the semantics tree up to 5 s until a node with exactly this text exists.
     */
    private fun waitForText(text: String) =
        composeRule.waitUntil(timeoutMillis = 5_000) { composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
