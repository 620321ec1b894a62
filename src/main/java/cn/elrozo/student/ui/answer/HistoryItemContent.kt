/*
 * Renders one history row: it numbers the item from one, derives removal flags from the shared UI
 * state, and hands them with a remove callback to HistoryCard.
 */
package cn.elrozo.student.ui.answer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.elrozo.student.data.theory.PracticeMode
import cn.elrozo.student.data.theory.TheoryHistoryItem

private class HistoryItemContent(
    private val items: List<TheoryHistoryItem>,
    private val historyViewModel: HistoryViewModel,
    private val state: State<HistoryUiState>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val numberIndex = index + 1
        // Removal applies only in Error practice mode.
        val removeMode = state.value.mode == PracticeMode.Error
        // True while this row's question id is the one being removed.
        val removing = state.value.removingId == item.questionId
        // Reused across recompositions until the view model or item changes.
        val removeAction = remember(historyViewModel, item) { HistoryRemoveAction(historyViewModel, item) }
        HistoryCard(numberIndex, item, removeMode, removing, removeAction)
    }
}
