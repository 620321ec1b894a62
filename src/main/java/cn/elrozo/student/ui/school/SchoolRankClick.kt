/*
 * Adapts a school-rank row click into a no-argument callback that passes on the school id.
 */
package cn.elrozo.student.ui.school

import cn.elrozo.student.data.school.School

internal class SchoolRankClick(
    private val onSchool: (String) -> Unit,
    private val school: School,
) : () -> Unit {
    override fun invoke() {
        onSchool(school.id)
    }
}
