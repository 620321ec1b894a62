/*
 * Callback that asks the purchase gate view model to reload its state through refresh().
 */
package cn.elrozo.student.ui.practical

import cn.elrozo.student.ui.answer.PurchaseGateViewModel

internal class PracticalCatalogRefreshAction(
    private val viewModel: PurchaseGateViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
