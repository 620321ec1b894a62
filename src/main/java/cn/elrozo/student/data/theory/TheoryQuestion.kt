/*
 * Holds a built question with options, correct answers and media links for grading.
 */
package cn.elrozo.student.data.theory

data class TheoryQuestion(
    val id: String,
    val type: QuestionType,
    val text: String,
    val options: List<QuestionOption>,
    val correctOptions: Set<String>,
    val imageUrl: String,
    val explanation: String,
    val keywords: String,
    val keywordAudioUrl: String
) {
    /**
     * Exact set equality ignores order, but {A} against correct {A,B} gives false.
     */
    fun isCorrect(selectedOptions: Set<String>): Boolean =
        selectedOptions == correctOptions
}
