/*
 * Holds one answer option as a key with its text.
 */
package cn.elrozo.student.data.theory

data class QuestionOption(
    val key: String,
    val text: String
)
