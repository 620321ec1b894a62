/*
 * Exposes a lesson's id through a property reference over TheoryCategory; get casts its receiver
 * and fails on any other type.
 */
package cn.elrozo.student.ui.answer

import cn.elrozo.student.data.theory.TheoryCategory
import kotlin.jvm.internal.PropertyReference1Impl

private object LessonIdGetter : PropertyReference1Impl(
    TheoryCategory::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0
) {
    override fun get(receiver: Any?): Any? = (receiver as TheoryCategory).id
}
