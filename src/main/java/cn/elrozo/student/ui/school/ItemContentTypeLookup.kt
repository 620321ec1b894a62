/*
 * Maps a list index to its item's content type by applying contentType to items[i].
 */
package cn.elrozo.student.ui.school

import kotlin.jvm.internal.Lambda

private class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
