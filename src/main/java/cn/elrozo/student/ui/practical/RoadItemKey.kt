/*
 * Adapts a road key function into a lookup by list position, returning the key of items[index].
 */
package cn.elrozo.student.ui.practical

import cn.elrozo.student.data.practical.PracticalRoad

private class RoadItemKey(
    private val key: (PracticalRoad) -> String,
    private val items: List<PracticalRoad>,
) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
