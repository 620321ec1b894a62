/*
 * Wraps the coach-rank view model's loadMore call as a no-argument callback.
 */
package cn.elrozo.student.ui.school

private class CoachRankLoadMore(
    private val viewModel: CoachRankViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadMore()
    }
}
