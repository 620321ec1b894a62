/*
 * Adapts a lesson key function into a lookup by list position, returning the key of items[index].
 */
package cn.elrozo.student.ui.practical

import cn.elrozo.student.data.practical.PracticalLesson

private class LessonItemKey(
    private val key: (PracticalLesson) -> String,
    private val items: List<PracticalLesson>,
) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
