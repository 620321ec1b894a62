/*
 * Immutable bundle record holding an id, car type, title, page count, unlock flag and URL.
 */
package cn.elrozo.student.data.miji

data class StudentMijiBundle(
    val id: Int,
    val carType: String,
    val title: String,
    val pages: Int,
    val unlocked: Boolean,
    val url: String,
)
