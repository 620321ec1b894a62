/*
 * Adapts the receiver's onHazardToggle to a no-argument function object.
 */
package cn.elrozo.student.ui.light

internal class HazardToggleAction(
    private val receiver: VirtualDrivingViewModel,
) : () -> Unit {
    override fun invoke() = receiver.onHazardToggle()
}
