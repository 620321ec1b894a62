/*
 * Theme choice that is read and written by its wire value; an unknown or null value becomes Dark.
 */
package cn.elrozo.student.data.light

enum class LightGroupTheme(val wireValue: String) {
    Light("light"),
    Dark("dark");

    fun toggled(): LightGroupTheme = if (this == Light) Dark else Light

    companion object {
        fun fromWire(value: String?): LightGroupTheme =
            entries.firstOrNull { it.wireValue == value } ?: Dark
    }
}
