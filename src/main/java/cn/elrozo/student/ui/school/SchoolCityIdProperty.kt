/*
 * Property reference to SchoolCity.id: get casts its receiver to SchoolCity and returns the id, so
 * any other receiver, including null, throws.
 */
package cn.elrozo.student.ui.school

import cn.elrozo.student.data.school.SchoolCity
import kotlin.jvm.internal.PropertyReference1Impl

private object SchoolCityIdProperty : PropertyReference1Impl(SchoolCity::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as SchoolCity).id
}
