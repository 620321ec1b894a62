package cn.elrozo.student.ui.booking

/**
 * Callback that asks the list view model for its next page.
 */
internal class LoadMoreAction(
    private val viewModel: BookingListViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.loadMore()
    }
}
