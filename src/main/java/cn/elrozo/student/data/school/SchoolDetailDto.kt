/*
 * Bundles a school's info, coach section and st_count; each may be null.
 */
package cn.elrozo.student.data.school

data class SchoolDetailDto(
    val info: SchoolDto? = null,
    val coach: SchoolCoachSectionDto? = null,
    val st_count: String? = null,
)
