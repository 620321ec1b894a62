package cn.elrozo.student.ui.light

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Fires press on the first down and release once the pointer is lifted or cancelled, unless disabled.
internal suspend fun AwaitPointerEventScope.awaitLightSwitchPress(
    currentDisabled: State<Boolean>,
    currentPress: State<() -> Unit>,
    currentRelease: State<() -> Unit>,
) {
    // Downs already consumed by other handlers still count as presses.
    awaitFirstDown(requireUnconsumed = false)
    // When disabled, neither callback runs, so release never fires without a matching press.
    if (!currentDisabled.value) {
        currentPress.value()
        waitForUpOrCancellation()
        currentRelease.value()
    }
}
