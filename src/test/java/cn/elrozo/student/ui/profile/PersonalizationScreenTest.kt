/*
 * Wires PersonalizationScreen to the consent store the way a caller would. The switch's state
 * comes from the store's personalizedRecommendations flow, and each change launches a write back
 * to the store. The test resets the flag to true, then toggles the switch twice. After each click
 * it waits for the UI to show the new value before reading the store directly.
 */
package cn.elrozo.student.ui.profile

import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitUntilShown
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Personalised recommendations, kept in the container's PrivacyConsentStore. */
@RunWith(RobolectricTestRunner::class)
class PersonalizationScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val activity = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun theSwitchTurnsRecommendationsOffAndOnInTheStore() {
        val store = stub.container.privacyConsentStore
        // DataStore keeps one instance per file for the whole JVM: start from the default.
        runBlocking { store.setPersonalizedRecommendations(true) }
        compose.setContent {
            // The initial value matches the value just reset, so the first frame already shows the
            // switch on.
            val enabled by store.personalizedRecommendations.collectAsState(initial = true)
            val scope = rememberCoroutineScope()
            StudentTheme {
                PersonalizationScreen(
                    recommendEnabled = enabled,
                    onEnabledChange = { scope.launch { store.setPersonalizedRecommendations(it) } },
                    onBack = {},
                )
            }
        }
        // onNode needs exactly one toggleable node on the screen; a second one would fail the
        // test.
        val switch = compose.onNode(isToggleable())
        switch.assertIsOn()
        switch.performClick()
        // runCatching turns the failed assertion into false, so the poll retries until the switch
        // reads off.
        compose.waitUntilShown { runCatching { switch.assertIsOff() }.isSuccess }
        // Read only after the UI has changed, by which time the write that caused the change is in
        // the store.
        assertFalse(runBlocking { store.personalizedRecommendations.first() })
        switch.performClick()
        compose.waitUntilShown { runCatching { switch.assertIsOn() }.isSuccess }
        assertTrue(runBlocking { store.personalizedRecommendations.first() })
    }
}
