package cn.elrozo.student

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Waits up to 5 s for a node with this text (or, with substring, one holding it). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Waits for what the screen shows after a network answer or a database write. Room and the
 * DataStore hand their results back through the main looper, so each poll also moves the main
 * looper and the compose clock on by 50 ms.
 */
fun ComposeTestRule.waitUntilShown(condition: () -> Boolean) = waitUntil(timeoutMillis = 5_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    mainClock.advanceTimeBy(50)
    condition()
}

fun ComposeTestRule.waitUntilShown(matcher: SemanticsMatcher) = waitUntilShown { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitUntilShown(text: String, substring: Boolean = false) = waitUntilShown(hasText(text, substring = substring))
