/*
 * Content-type function that always returns null, whatever item it gets.
 */
package cn.elrozo.student.ui.light

internal object NullItemContentTypeB : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? =
        null
}
