/*
 * A minimal article summary holding an id, a title and an image URL.
 */
package cn.elrozo.student.data.school

data class SchoolArticle(
    val id: String,
    val title: String,
    val imageUrl: String,
)
