/*
 * Content-type function that returns null for every item, so items carry no content type.
 */
package cn.elrozo.student.ui.answer

import kotlin.jvm.internal.Lambda

private object NoContentType : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
