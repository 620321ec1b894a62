/*
 * Turns a per-item key function into one that looks the item up by index.
 */
package cn.elrozo.student.ui.light

internal class IndexedItemKeyC<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
