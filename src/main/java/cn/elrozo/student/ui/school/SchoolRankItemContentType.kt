package cn.elrozo.student.ui.school

import cn.elrozo.student.data.school.School

/**
 * Every index maps to null, so all rows share one content type.
 */
private class SchoolRankItemContentType(
    private val items: List<School>,
) : (Int) -> Any? {
    // Items have no content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
