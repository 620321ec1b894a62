/*
 * Turns a per-item key function into one that takes a list index.
 */
package cn.elrozo.student.ui.light

internal class IndexedItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
