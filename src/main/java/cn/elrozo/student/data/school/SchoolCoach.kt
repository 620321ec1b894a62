/*
 * Coach model whose fields are all required except teachingYears, which may be null; tags are
 * plain strings.
 */
package cn.elrozo.student.data.school

data class SchoolCoach(
    val id: String,
    val name: String,
    val avatarUrl: String,
    val teachingYears: Int?,
    val tags: List<String>,
)
