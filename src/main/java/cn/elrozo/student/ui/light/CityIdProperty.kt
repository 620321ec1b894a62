/*
 * Property reference that reads a LightCity's id, callable as a function.
 */
package cn.elrozo.student.ui.light

import cn.elrozo.student.data.light.LightCity

internal val CityIdProperty = LightCity::id
