/*
 * Wraps the view model as a no-argument function that calls dismissAlert when invoked.
 */
package cn.elrozo.student.ui.light

private class LightVirtualLandingDismissAlertOther(private val viewModel: LightVirtualLandingViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissAlert()
}
