/*
 * Adapts the receiver's onAlternationRelease to a no-argument function object.
 */
package cn.elrozo.student.ui.light

internal class AlternationReleaseAction(
    private val receiver: VirtualDrivingViewModel,
) : () -> Unit {
    override fun invoke() = receiver.onAlternationRelease()
}
