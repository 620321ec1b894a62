package cn.elrozo.student.ui.answer

/**
 * A private top-level enum, so only code in this file can use it.
 */
private enum class AnswerToolIcon { Previous, Next, Grid, Microphone, Explanation, Favorite }
