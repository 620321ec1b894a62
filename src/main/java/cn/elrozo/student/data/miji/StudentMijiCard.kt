/*
 * Immutable card record pairing a title and subtitle with an unlock flag and two URLs.
 */
package cn.elrozo.student.data.miji

data class StudentMijiCard(
    val id: Int,
    val title: String,
    val subtitle: String,
    val unlocked: Boolean,
    val url: String,
    val coverUrl: String,
)
