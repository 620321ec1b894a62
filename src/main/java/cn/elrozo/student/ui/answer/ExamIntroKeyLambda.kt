/*
 * Maps a lazy-list index to its item key by applying the selector to that score.
 */
package cn.elrozo.student.ui.answer

import cn.elrozo.student.data.theory.ExamScoreItem

class ExamIntroKeyLambda(private val key: (ExamScoreItem) -> Any, private val items: List<ExamScoreItem>) : Function1<Int, Any?> { override fun invoke(index: Int): Any? = key(items[index]) }
