/*
 * History screen state, starting in Error mode and loading with no items, plus the question id
 * being removed and optional message and error text.
 */
package cn.elrozo.student.ui.answer

import cn.elrozo.student.data.theory.PracticeMode
import cn.elrozo.student.data.theory.TheoryHistoryItem

data class HistoryUiState(
    val mode: PracticeMode = PracticeMode.Error,
    val isLoading: Boolean = true,
    val items: List<TheoryHistoryItem> = emptyList(),
    val removingId: String? = null,
    val message: String? = null,
    val error: String? = null,
)
