/*
 * News response body, with an article list that defaults to null.
 */
package cn.elrozo.student.data.knowledge

data class KnowledgeNewsPayload(
    val list: List<KnowledgeNewsDto>? = null,
)
