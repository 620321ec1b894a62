package cn.elrozo.student.ui.booking

/**
 * Callback that forwards to the list view model's retry.
 */
internal class RetryAction(
    private val viewModel: BookingListViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.retry()
    }
}
