/*
 * Maps a list index to its item's key by applying key to items[i].
 */
package cn.elrozo.student.ui.school

import kotlin.jvm.internal.Lambda

private class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
