/*
 * Wraps the view model as a no-argument action that calls its loadMore.
 */
package cn.elrozo.student.ui.main

import cn.elrozo.student.ui.school.SchoolHomeViewModel

private class SchoolScreenLoadMoreAction(
    private val viewModel: SchoolHomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadMore()
    }
}
