/*
 * Wraps the retry call of the coach and booking-list view models as no-argument function objects.
 */
package cn.elrozo.student.ui.booking

internal class BookingCoachRetryAction internal constructor(private val viewModel: BookingCoachViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.retry()
    }
}

internal class BookingListRetryAction(
    private val viewModel: BookingListViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.retry()
    }
}
