/*
 * Turns a per-item key function into a lookup by list index.
 */
package cn.elrozo.student.ui.profile

private class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
