/*
 * Turns a per-item content-type function into an index-based lookup over items.
 */
package cn.elrozo.student.ui.answer

private fun ItemContentTypeAt(
    contentType: (Any?) -> Any?,
    items: List<Any?>
): (Int) -> Any? = {
    contentType(items[it])
}
