/*
 * Turns an index into a lazy-list key by passing the index and the item at it to the supplied
 * function.
 */
package cn.elrozo.student.ui.school

import cn.elrozo.student.data.school.SchoolCoachRank

private class CoachRankItemKey(
    private val key: (Int, SchoolCoachRank) -> Any,
    private val items: List<SchoolCoachRank>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(
        index,
        items[index],
    )
}
