/*
 * Holds learning-progress screen state. The defaults mean a load is pending and there is no data
 * or error yet.
 */
package cn.elrozo.student.ui.answer

import cn.elrozo.student.data.theory.VipLearningProgress

data class VipLearningProgressUiState(
    val isLoading: Boolean = true,
    val progress: VipLearningProgress? = null,
    val error: String? = null,
)
