/*
 * Wraps the school-rank view model's retry call as a no-argument callback.
 */
package cn.elrozo.student.ui.school

private class SchoolRankRetry(
    private val viewModel: SchoolRankViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
