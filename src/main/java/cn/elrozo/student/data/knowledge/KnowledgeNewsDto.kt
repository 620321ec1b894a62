/*
 * Wire shape of one article; every field, publish_time included, is a nullable string.
 */
package cn.elrozo.student.data.knowledge

data class KnowledgeNewsDto(
    val id: String? = null,
    val title: String? = null,
    val publish_time: String? = null,
    val logo: String? = null,
    val category_name: String? = null,
)
