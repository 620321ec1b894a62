/*
 * Loops over gestures for as long as this pointer input scope is active, handing each one to
 * detectAltKeyGesture.
 */
package cn.elrozo.student.ui.light

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectAltKeyGestures(
    onAltPress: State<() -> Unit>,
    onAltRelease: State<() -> Unit>,
) {
    // Each new round starts only after all pointers from the previous gesture are up.
    awaitEachGesture {
        detectAltKeyGesture(onAltPress, onAltRelease)
    }
}
