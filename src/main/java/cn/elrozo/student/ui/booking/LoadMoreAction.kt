package cn.elrozo.student.ui.booking

/**
 * Each invocation forwards straight to loadMore on the held view model.
 */
internal class LoadMoreAction internal constructor(private val viewModel: BookingCoachViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.loadMore()
    }
}
