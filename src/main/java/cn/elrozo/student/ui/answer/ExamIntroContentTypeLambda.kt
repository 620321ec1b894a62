/*
 * Maps a lazy-list index to a content type by applying the selector to that score.
 */
package cn.elrozo.student.ui.answer

import cn.elrozo.student.data.theory.ExamScoreItem

class ExamIntroContentTypeLambda(private val contentType: (ExamScoreItem) -> Any?, private val items: List<ExamScoreItem>) : Function1<Int, Any?> { override fun invoke(index: Int): Any? = contentType(items[index]) }
