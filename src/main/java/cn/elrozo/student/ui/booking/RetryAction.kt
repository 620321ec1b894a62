package cn.elrozo.student.ui.booking

/**
 * Wraps the view model so retry can be passed as a plain function.
 */
internal class RetryAction internal constructor(private val viewModel: BookingCoachViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.retry()
    }
}
