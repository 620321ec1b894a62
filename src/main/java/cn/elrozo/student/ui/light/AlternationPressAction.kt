/*
 * Adapts the receiver's onAlternationPress to a no-argument function object.
 */
package cn.elrozo.student.ui.light

internal class AlternationPressAction(
    private val receiver: VirtualDrivingViewModel,
) : () -> Unit {
    override fun invoke() = receiver.onAlternationPress()
}
