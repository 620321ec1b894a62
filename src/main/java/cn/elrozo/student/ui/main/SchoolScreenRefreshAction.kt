/*
 * Wraps the view model as a no-argument action that calls its refresh.
 */
package cn.elrozo.student.ui.main

import cn.elrozo.student.ui.school.SchoolHomeViewModel

private class SchoolScreenRefreshAction(
    private val viewModel: SchoolHomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
