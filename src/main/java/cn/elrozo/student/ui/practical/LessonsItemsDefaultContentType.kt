/*
 * Default content-type function that returns null for any item given.
 */
package cn.elrozo.student.ui.practical

private object LessonsItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
