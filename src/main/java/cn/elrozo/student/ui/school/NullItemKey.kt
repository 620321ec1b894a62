/*
 * A one-argument function that ignores its argument and always returns null.
 */
package cn.elrozo.student.ui.school

import kotlin.jvm.internal.Lambda

private object NullItemKey : Lambda<Void?>(1), (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
