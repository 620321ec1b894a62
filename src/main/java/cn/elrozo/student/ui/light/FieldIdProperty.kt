/*
 * Property reference that reads a LightFieldOption's id, usable as a function.
 */
package cn.elrozo.student.ui.light

import cn.elrozo.student.data.light.LightFieldOption

internal val FieldIdProperty = LightFieldOption::id
