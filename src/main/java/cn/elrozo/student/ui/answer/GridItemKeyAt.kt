/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package cn.elrozo.student.ui.answer

private fun GridItemKeyAt(
    key: (Any?) -> Any?,
    items: List<Any?>
): (Int) -> Any? = {
    key(items[it])
}
