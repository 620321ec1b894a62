/*
 * Pairs a list of question ids with an initial question that may be null.
 */
package cn.elrozo.student.data.theory

data class PracticeBundle(
    val ids: List<String>,
    val initialQuestion: TheoryQuestion?
)
