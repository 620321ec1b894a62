/*
 * A function that ignores its argument and always returns null.
 */
package cn.elrozo.student.ui.booking

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
