/*
 * History entry whose id, title and type are required; errorCount is optional.
 */
package cn.elrozo.student.data.theory

data class TheoryHistoryItem(
    val questionId: String,
    val title: String,
    val type: QuestionType,
    val errorCount: Int? = null
)
