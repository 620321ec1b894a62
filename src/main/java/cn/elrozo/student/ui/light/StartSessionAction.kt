/*
 * Adapts the receiver's onStartSession to a no-argument function object.
 */
package cn.elrozo.student.ui.light

internal class StartSessionAction(
    private val receiver: VirtualDrivingViewModel,
) : () -> Unit {
    override fun invoke() = receiver.onStartSession()
}
