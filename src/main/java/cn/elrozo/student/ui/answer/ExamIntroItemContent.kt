/*
 * Renders the score at a lazy-list index as an ExamScoreRow, ignoring the item scope.
 */
package cn.elrozo.student.ui.answer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.elrozo.student.data.theory.ExamScoreItem

class ExamIntroItemContent(private val items: List<ExamScoreItem>) { @Composable operator fun invoke(scope: LazyItemScope, index: Int) { ExamScoreRow(items[index]) } }
