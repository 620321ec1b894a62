/*
 * Drives the first-launch consent gate with Compose tests on Robolectric. Each test starts from a
 * cleared preferences DataStore, renders Root against the application's consent store, and waits
 * for the 同意 button before acting. Root turns the store's accepted flow into a three-way value:
 * nothing shows while it is still null, the gate shows while it is false, and 首页 shows once it is
 * true. Accepting launches store.accept in Root's scope, and the test then reads the store back.
 * Declining only calls the exit callback, which sets exited.
 */
package cn.elrozo.student.ui.privacy

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.ElrozoApplication
import cn.elrozo.student.data.preferences.PrivacyConsentStore
import cn.elrozo.student.data.preferences.preferencesDataStore
import cn.elrozo.student.ui.theme.StudentTheme
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The first-launch privacy gate on the app's PrivacyConsentStore, joined as StudentApp joins them. */
@RunWith(RobolectricTestRunner::class)
class PrivacyGateTest {
    /**
     * Order 0 makes this the outermost rule, so it is set up before the compose rule and torn down
     * after it.
     */
    @get:Rule(order = 0)
    val activity = ComponentActivityRule()

    @get:Rule(order = 1)
    val composeRule = createComposeRule()

    /**
     * Both are getters, so each access resolves the application Robolectric created for the
     * current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ElrozoApplication
    private val store get() = app.container.privacyConsentStore
    /**
     * JUnit builds a new instance for each test method, so this starts false every time and only
     * the gate's exit callback sets it.
     */
    private var exited = false

    @Before
    fun firstLaunch() {
        // DataStore keeps one instance per file for the whole JVM, so consent from an earlier test would remain.
        runBlocking { app.preferencesDataStore.edit { it.clear() } }
        // Content is set only after the clear, so the first value Root collects comes from the
        // emptied file.
        composeRule.setContent { StudentTheme { Root(store) { exited = true } } }
        // Until accepted emits, Root renders nothing, so the test waits up to 5 s for the gate's
        // button before any test clicks it.
        composeRule.waitUntil(timeoutMillis = 5_000) { composeRule.onAllNodesWithText("同意").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun acceptingOpensTheAppAndStoresConsent() {
        composeRule.onNodeWithText("同意").performClick()
        // 首页 can only appear after the accept coroutine has written and the flow has re-emitted
        // true.
        composeRule.waitUntil(timeoutMillis = 5_000) { composeRule.onAllNodesWithText("首页").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(composeRule.onAllNodesWithText("个人信息保护指引").fetchSemanticsNodes().isEmpty())
        // first() reads the value now in the store, so this checks the write itself and not just
        // the screen.
        assertTrue(runBlocking { store.accepted.first() })
        assertFalse(exited)
    }

    @Test
    fun decliningExitsAndStoresNothing() {
        composeRule.onNodeWithText("不同意").performClick()
        // Waiting for idle lets the click and any recomposition finish before the flag and the
        // store are checked.
        composeRule.waitForIdle()
        assertTrue(exited)
        // Nothing has been written since the clear, so accepted still reads false.
        assertFalse(runBlocking { store.accepted.first() })
        assertTrue(composeRule.onAllNodesWithText("首页").fetchSemanticsNodes().isEmpty())
    }

    /** StudentApp's root: the gate until consent is stored, then the app (here a stand-in text). */
    @Composable
    private fun Root(store: PrivacyConsentStore, onExit: () -> Unit) {
        // Starts at null and is keyed on store; collectLatest copies every emitted value into the
        // state, so the when below follows the store.
        val accepted = produceState<Boolean?>(null, store) { store.accepted.collectLatest { value = it } }
        val scope = rememberCoroutineScope()
        when (accepted.value) {
            null -> Unit
            // The first argument is the accept action, launched in the remembered scope because
            // accept suspends.
            false -> PrivacyGate({ scope.launch { store.accept() } }, {}, {}, {}, onExit)
            true -> Text("首页")
        }
    }
}
