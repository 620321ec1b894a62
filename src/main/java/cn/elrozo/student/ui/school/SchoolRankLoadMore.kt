/*
 * Wraps the school-rank view model's loadMore call as a no-argument callback.
 */
package cn.elrozo.student.ui.school

private class SchoolRankLoadMore(
    private val viewModel: SchoolRankViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadMore()
    }
}
