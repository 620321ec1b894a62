/*
 * Adapts a per-road function into a lookup by list position.
 */
package cn.elrozo.student.ui.practical

import cn.elrozo.student.data.practical.PracticalRoad

private class RoadItemContentType(
    private val contentType: (PracticalRoad) -> Any?,
    private val items: List<PracticalRoad>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, since items[index] is read directly.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
