/*
 * Adapts the view model's submit into a reusable zero-argument callback.
 */
package cn.elrozo.student.ui.answer

class ExamScreenSubmitAction(private val receiver: ExamViewModel) : Function0<Unit> {
    override fun invoke() {
        (receiver::submit)()
    }
}
