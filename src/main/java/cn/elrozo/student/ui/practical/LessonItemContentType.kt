/*
 * Adapts a per-lesson function into a lookup by list position.
 */
package cn.elrozo.student.ui.practical

import cn.elrozo.student.data.practical.PracticalLesson

private class LessonItemContentType(
    private val contentType: (PracticalLesson) -> Any?,
    private val items: List<PracticalLesson>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, since items[index] is read directly.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
