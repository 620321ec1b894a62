/*
 * Wire shape of one flow entry, with snake_case names; every field is nullable and defaults to
 * null.
 */
package cn.elrozo.student.data.knowledge

data class KnowledgeFlowDto(
    val id: String? = null,
    val member_id: String? = null,
    val path: String? = null,
    val head_portrait: String? = null,
    val nickname: String? = null,
    val about: String? = null,
    val created_at: String? = null,
)
