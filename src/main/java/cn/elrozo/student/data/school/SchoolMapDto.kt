/*
 * All five fields are nullable strings that default to null, so partial input still builds;
 * latitude and longitude stay unparsed text.
 */
package cn.elrozo.student.data.school

data class SchoolMapDto(
    val id: String? = null,
    val name: String? = null,
    val logo: String? = null,
    val lat: String? = null,
    val lon: String? = null
)
