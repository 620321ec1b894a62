/*
 * Holds an article with every property non-null, unlike PracticalArticleDto, where each may be
 * absent.
 */
package cn.elrozo.student.data.practical

data class PracticalArticle(
    val id: String,
    val title: String,
    val html: String,
    val imageUrl: String,
    val videoUrl: String,
)
