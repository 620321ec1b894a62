/*
 * Wraps the coach-rank view model's retry call as a no-argument callback.
 */
package cn.elrozo.student.ui.school

private class CoachRankRetry(
    private val viewModel: CoachRankViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
