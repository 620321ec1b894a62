/*
 * Reports whether an answer was correct, with an optional sync message.
 */
package cn.elrozo.student.data.theory

data class RecordResult(val correct: Boolean, val syncMessage: String? = null)
