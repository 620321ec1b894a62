/*
 * Ranking screen state; starts loading, with no items, not ranked and no error.
 */
package cn.elrozo.student.ui.answer

import cn.elrozo.student.data.theory.ScoreRankItem

data class ScoreRankUiState(
    val isLoading: Boolean = true,
    val items: List<ScoreRankItem> = emptyList(),
    val currentUserRanked: Boolean = false,
    val error: String? = null
)
