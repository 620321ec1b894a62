/*
 * Calls the same onShowCurrentQuestionHelp as ShowCurrentQuestionHelpAction, without arguments.
 */
package cn.elrozo.student.ui.light

internal class ShowCurrentQuestionHelpSecondAction(
    private val receiver: VirtualDrivingViewModel,
) : () -> Unit {
    override fun invoke() = receiver.onShowCurrentQuestionHelp()
}
