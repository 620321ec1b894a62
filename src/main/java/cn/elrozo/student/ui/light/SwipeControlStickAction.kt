/*
 * Passes its Int argument unchanged to the receiver's onSwipeControlStick.
 */
package cn.elrozo.student.ui.light

internal class SwipeControlStickAction(
    private val receiver: VirtualDrivingViewModel,
) : (Int) -> Unit {
    override fun invoke(p1: Int) = receiver.onSwipeControlStick(p1)
}
