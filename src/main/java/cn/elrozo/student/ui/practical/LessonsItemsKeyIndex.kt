/*
 * Adapts a per-item key function into a lookup by list index.
 */
package cn.elrozo.student.ui.practical

private class LessonsItemsKeyIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
