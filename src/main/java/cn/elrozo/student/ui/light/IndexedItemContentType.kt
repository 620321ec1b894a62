/*
 * Turns a per-item content-type function into one that takes a list index.
 */
package cn.elrozo.student.ui.light

internal class IndexedItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
