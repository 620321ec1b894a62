/*
 * Article model whose publish time is nullable epoch seconds.
 */
package cn.elrozo.student.data.knowledge

data class KnowledgeNews(
    val id: String,
    val title: String,
    val publishedAtEpochSeconds: Long?,
    val imageUrl: String,
    val category: String,
)
