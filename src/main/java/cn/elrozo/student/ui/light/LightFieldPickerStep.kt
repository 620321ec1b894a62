/*
 * Names the field picker's three steps, declared in province, city, field order.
 */
package cn.elrozo.student.ui.light

enum class LightFieldPickerStep { Province, City, Field }
