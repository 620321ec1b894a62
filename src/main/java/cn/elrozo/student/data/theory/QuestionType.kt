/*
 * Lists three question kinds, each with its own Chinese label string.
 */
package cn.elrozo.student.data.theory

enum class QuestionType(val label: String) {
    Judgment("判断"),
    Single("单选"),
    Multiple("多选")
}
