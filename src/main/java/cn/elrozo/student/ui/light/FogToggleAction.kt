/*
 * Adapts the receiver's onFogToggle to a no-argument function object.
 */
package cn.elrozo.student.ui.light

internal class FogToggleAction(
    private val receiver: VirtualDrivingViewModel,
) : () -> Unit {
    override fun invoke() = receiver.onFogToggle()
}
