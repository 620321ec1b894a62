/*
 * Property reference that reads a LightProvince's id, callable as a function.
 */
package cn.elrozo.student.ui.light

import cn.elrozo.student.data.light.LightProvince

internal val ProvinceIdProperty = LightProvince::id
