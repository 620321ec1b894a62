/*
 * Draws one school-rank entry by index through the shared school list item, with a remembered
 * click handler that reports the school id.
 */
package cn.elrozo.student.ui.school

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.elrozo.student.data.school.School
import cn.elrozo.student.ui.main.SchoolListItem

private class SchoolRankItem(
    private val items: List<School>,
    private val imageBases: List<String>,
    private val onSchool: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val school = items[index]
        SchoolListItem(
            school = school,
            index = index + 1,
            imageBases = imageBases,
            onClick = remember(onSchool, school) {
                SchoolRankClick(onSchool, school)
            }
        )
    }
}
