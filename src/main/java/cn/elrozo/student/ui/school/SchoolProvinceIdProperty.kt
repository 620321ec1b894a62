/*
 * Property reference to SchoolProvince.id: get casts its receiver to SchoolProvince and returns
 * the id, so any other receiver, including null, throws.
 */
package cn.elrozo.student.ui.school

import cn.elrozo.student.data.school.SchoolProvince
import kotlin.jvm.internal.PropertyReference1Impl

private object SchoolProvinceIdProperty : PropertyReference1Impl(SchoolProvince::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as SchoolProvince).id
}
