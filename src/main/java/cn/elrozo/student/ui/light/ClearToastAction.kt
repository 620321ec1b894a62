/*
 * Adapts the receiver's clearToast to a no-argument function object.
 */
package cn.elrozo.student.ui.light

internal class ClearToastAction(
    private val receiver: VirtualDrivingViewModel,
) : () -> Unit {
    override fun invoke() = receiver.clearToast()
}
