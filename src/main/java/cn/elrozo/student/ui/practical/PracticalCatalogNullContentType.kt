/*
 * Content-type function that returns null for every item, so all items share one content type.
 */
package cn.elrozo.student.ui.practical

internal object PracticalCatalogNullContentType : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
