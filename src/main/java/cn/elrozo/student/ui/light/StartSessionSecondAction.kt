/*
 * Calls the same onStartSession as StartSessionAction, without any arguments.
 */
package cn.elrozo.student.ui.light

internal class StartSessionSecondAction(
    private val receiver: VirtualDrivingViewModel,
) : () -> Unit {
    override fun invoke() = receiver.onStartSession()
}
