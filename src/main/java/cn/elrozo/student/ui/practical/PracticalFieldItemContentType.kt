/*
 * Turns a per-item content-type function into an index lookup over a fixed item list.
 */
package cn.elrozo.student.ui.practical

internal class PracticalFieldItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
