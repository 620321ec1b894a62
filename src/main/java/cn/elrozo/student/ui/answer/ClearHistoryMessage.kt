/*
 * Adapts the view model's clearMessage call into a no-argument function value.
 */
package cn.elrozo.student.ui.answer

private class ClearHistoryMessage(private val viewModel: HistoryViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearMessage()
    }
}
