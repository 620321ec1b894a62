/*
 * A function object that returns null for every item given.
 */
package cn.elrozo.student.ui.light

internal object LightFieldPickerNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
