/*
 * Item with non-null id, title, image and content link.
 */
package cn.elrozo.student.data.practical

data class PracticalItem(
    val id: String,
    val title: String,
    val imageUrl: String,
    val contentUrl: String,
)
