/*
 * Key function that ignores its argument and always returns null.
 */
package cn.elrozo.student.ui.profile

private object NullKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
