/*
 * Content-type function that ignores its item and always returns null.
 */
package cn.elrozo.student.ui.light

internal object NullItemContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? =
        null
}
