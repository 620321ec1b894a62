/*
 * Wraps one callback that is handed a string to speak.
 */
package cn.elrozo.student.ui.answer

class QuestionSpeaker(
    val speak: (String) -> Unit
)
