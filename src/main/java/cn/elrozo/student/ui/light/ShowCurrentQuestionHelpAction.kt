/*
 * Adapts the receiver's onShowCurrentQuestionHelp to a no-argument function object.
 */
package cn.elrozo.student.ui.light

internal class ShowCurrentQuestionHelpAction(
    private val receiver: VirtualDrivingViewModel,
) : () -> Unit {
    override fun invoke() = receiver.onShowCurrentQuestionHelp()
}
