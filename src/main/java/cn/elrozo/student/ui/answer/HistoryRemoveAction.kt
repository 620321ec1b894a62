/*
 * Wraps removal of one item's question from the view model as a no-argument callback for a card.
 */
package cn.elrozo.student.ui.answer

import cn.elrozo.student.data.theory.TheoryHistoryItem

internal class HistoryRemoveAction(
    private val historyViewModel: HistoryViewModel,
    private val item: TheoryHistoryItem,
) : () -> Unit {
    override fun invoke() {
        historyViewModel.remove(item.questionId)
    }
}
