/*
 * Turns a per-item content-type function into an index-based one over the held list.
 */
package cn.elrozo.student.ui.light

internal class IndexedItemContentTypeC<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
