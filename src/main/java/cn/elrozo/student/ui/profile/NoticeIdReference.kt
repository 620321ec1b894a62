/*
 * Property reference for StudentNotice.id; get casts the receiver to StudentNotice, so any other
 * type throws ClassCastException.
 */
package cn.elrozo.student.ui.profile

import cn.elrozo.student.data.user.StudentNotice
import kotlin.jvm.internal.PropertyReference1Impl

private object NoticeIdReference : PropertyReference1Impl(StudentNotice::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as StudentNotice).id
}
