/*
 * Turns a per-item key function into an index lookup over the given item list.
 */
package cn.elrozo.student.ui.practical

internal class PracticalCatalogItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
