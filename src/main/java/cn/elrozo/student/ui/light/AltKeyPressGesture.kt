/*
 * Fires the press callback on a gesture's first down and the release callback when that pointer
 * ends.
 */
package cn.elrozo.student.ui.light

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.detectAltKeyGesture(
    onAltPress: State<() -> Unit>,
    onAltRelease: State<() -> Unit>,
) {
    // With requireUnconsumed false, a down already consumed by another handler still counts as a
    // press.
    awaitFirstDown(requireUnconsumed = false)
    // Reading value at call time runs whatever lambda the State holds now.
    onAltPress.value()
    // Release runs whether this returns an up or null for a cancellation.
    waitForUpOrCancellation()
    onAltRelease.value()
}
