/*
 * Ignores its argument and returns null for every item.
 */
package cn.elrozo.student.ui.practical

private object LessonNoContentType : (Any?) -> Unit? {
    override fun invoke(item: Any?): Unit? = null
}
