/*
 * Adapts the view model's clearMessage into a reusable zero-argument callback.
 */
package cn.elrozo.student.ui.answer

class ExamScreenClearMessageAction(private val receiver: ExamViewModel) : Function0<Unit> {
    override fun invoke() {
        (receiver::clearMessage)()
    }
}
