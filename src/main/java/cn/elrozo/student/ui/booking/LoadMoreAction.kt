/*
 * Wraps each view model's loadMore call as a no-argument function object, one for the coach list
 * and one for the booking list.
 */
package cn.elrozo.student.ui.booking

internal class BookingCoachLoadMoreAction internal constructor(private val viewModel: BookingCoachViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.loadMore()
    }
}

internal class BookingListLoadMoreAction(
    private val viewModel: BookingListViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.loadMore()
    }
}
