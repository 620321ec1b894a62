/*
 * Turns a per-item key function into an index-based lookup for lazy lists.
 */
package cn.elrozo.student.ui.answer

private fun ItemKeyAt(
    key: (Any?) -> Any?,
    items: List<Any?>
): (Int) -> Any? = {
    key(items[it])
}
