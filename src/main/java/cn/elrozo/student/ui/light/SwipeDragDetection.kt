/*
 * Reports one swipe step per drag when it ends: 1 or -1 along the axis that moved farther, or
 * nothing for a short drag.
 */
package cn.elrozo.student.ui.light

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectSwipeDrag(
    swipeCallback: State<(Int) -> Unit>,
) {
    // Offsets are summed drag pixels; at least one axis must go past 16 to count.
    val swipeThreshold = 16f
    var dragX = 0f
    var dragY = 0f
    detectDragGestures(
        onDragStart = {
            dragX = 0f
            dragY = 0f
        },
        onDragEnd = {
            if (kotlin.math.abs(dragX) > swipeThreshold || kotlin.math.abs(dragY) > swipeThreshold) {
                // A tie in size goes to the vertical branch.
                if (kotlin.math.abs(dragX) > kotlin.math.abs(dragY)) {
                    // Rightward gives 1; for example, dragX 40 and dragY -10 gives 1.
                    swipeCallback.value(if (dragX > 0) 1 else -1)
                } else {
                    // Screen y grows downward, so an upward drag (negative dragY) gives 1.
                    swipeCallback.value(if (dragY < 0) 1 else -1)
                }
            }
        },
        onDrag = { change, dragAmount ->
            change.consume()
            dragX += dragAmount.x
            dragY += dragAmount.y
        },
    )
}
