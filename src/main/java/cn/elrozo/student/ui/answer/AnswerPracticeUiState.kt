/*
 * Holds one immutable snapshot of the answer-practice screen, which the view model replaces with
 * copies.
 */
package cn.elrozo.student.ui.answer

import cn.elrozo.student.data.theory.TheoryQuestion

/**
 * answerStatus maps question ids to whether each was answered correctly; answerCorrect stays null
 * until the shown question is submitted.
 */
data class AnswerPracticeUiState(
    val isLoading: Boolean = true,
    val isLoadingQuestion: Boolean = false,
    val questionIds: List<String> = emptyList(),
    val index: Int = 0,
    val question: TheoryQuestion? = null,
    val selectedOptions: Set<String> = emptySet(),
    val submitted: Boolean = false,
    val answerCorrect: Boolean? = null,
    val isFavorite: Boolean = false,
    val answerStatus: Map<String, Boolean> = emptyMap(),
    val showExplanation: Boolean = false,
    val showAnswerCard: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
