/*
 * Adapts the receiver's onCloseHelp to a no-argument function object.
 */
package cn.elrozo.student.ui.light

internal class CloseHelpAction(
    private val receiver: VirtualDrivingViewModel,
) : () -> Unit {
    override fun invoke() = receiver.onCloseHelp()
}
