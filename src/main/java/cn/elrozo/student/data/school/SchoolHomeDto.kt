/*
 * Wraps an optional SchoolArticleDto list; null means absent, unlike an empty list.
 */
package cn.elrozo.student.data.school

data class SchoolHomeDto(
    val article: List<SchoolArticleDto>? = null,
)
