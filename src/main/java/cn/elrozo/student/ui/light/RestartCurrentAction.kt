/*
 * Adapts the receiver's onRestartCurrent to a no-argument function object.
 */
package cn.elrozo.student.ui.light

internal class RestartCurrentAction(
    private val receiver: VirtualDrivingViewModel,
) : () -> Unit {
    override fun invoke() = receiver.onRestartCurrent()
}
