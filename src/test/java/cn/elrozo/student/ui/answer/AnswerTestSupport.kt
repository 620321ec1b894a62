package cn.elrozo.student.ui.answer

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The compose rule's ComponentActivity is not in the app's manifest: registered for the test only. */
class ComposeActivityRule : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

/**
 * Waits for a text the screen shows after a network answer or a database write. Room and the
 * DataStore hand their results back through the main looper, so each poll also moves the main
 * looper and the compose clock on by 50 ms.
 */
fun ComposeContentTestRule.waitUntilShown(condition: () -> Boolean) = waitUntil(timeoutMillis = 5_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    mainClock.advanceTimeBy(50)
    condition()
}

fun ComposeContentTestRule.waitFor(matcher: SemanticsMatcher) = waitUntilShown { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring = substring))
