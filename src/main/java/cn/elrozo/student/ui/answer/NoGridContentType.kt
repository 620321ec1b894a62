/*
 * Grid content-type function that returns null for any item, so grid items carry no content type.
 */
package cn.elrozo.student.ui.answer

import kotlin.jvm.internal.Lambda

private object NoGridContentType : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
