/*
 * Turns an index into a lazy-list key by passing the index and the school at it to the supplied
 * function.
 */
package cn.elrozo.student.ui.school

import cn.elrozo.student.data.school.School

private class SchoolRankItemKey(
    private val key: (Int, School) -> Any,
    private val items: List<School>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(
        index,
        items[index],
    )
}
