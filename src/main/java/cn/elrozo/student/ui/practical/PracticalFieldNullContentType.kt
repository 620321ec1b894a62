/*
 * Content-type function that returns null for every field item, so all items share one type.
 */
package cn.elrozo.student.ui.practical

internal object PracticalFieldNullContentType : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
