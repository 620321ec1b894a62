/*
 * Non-null model of one social flow entry with coach profile fields.
 */
package cn.elrozo.student.data.knowledge

data class KnowledgeFlow(
    val id: String,
    val coachId: String,
    val certificateUrl: String,
    val avatarUrl: String,
    val nickname: String,
    val about: String,
)
