/*
 * Describes everything the exam screen shows at one moment: the question list and current
 * position, the loaded question, the answers and their status, the countdown, the dialog flags,
 * the summary and any message or error.
 */
package cn.elrozo.student.ui.answer

import cn.elrozo.student.data.theory.ExamSummary
import cn.elrozo.student.data.theory.TheoryQuestion

/**
 * Every field has a default, so ExamUiState() is the starting state: loading, no questions, index
 * 0 and 2700 seconds left.
 */
data class ExamUiState(
    val isLoading: Boolean = true,
    val isLoadingQuestion: Boolean = false,
    val questionIds: List<String> = emptyList(),
    val index: Int = 0,
    val question: TheoryQuestion? = null,
    val answers: Map<String, Set<String>> = emptyMap(),
    val answerStatus: Map<String, Boolean> = emptyMap(),
    val isFavorite: Boolean = false,
    // 45 minutes
    val remainingSeconds: Long = 2700L,
    val showAnswerCard: Boolean = false,
    val showSubmitConfirmation: Boolean = false,
    val showExitConfirmation: Boolean = false,
    val isSubmitting: Boolean = false,
    val summary: ExamSummary? = null,
    // Set once the progress is saved on the way out; the screen then leaves.
    val exited: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
