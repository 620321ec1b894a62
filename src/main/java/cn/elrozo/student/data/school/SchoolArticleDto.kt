/*
 * Carries an article's id, logo and title, all nullable with null defaults.
 */
package cn.elrozo.student.data.school

data class SchoolArticleDto(
    val id: String? = null,
    val logo: String? = null,
    val title: String? = null,
)
