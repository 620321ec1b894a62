/*
 * Wraps a status code, a message and a string-keyed map of SchoolProvinceDto entries, all
 * nullable.
 */
package cn.elrozo.student.data.school

data class SchoolCityDirectoryDto(
    val status: Int? = null,
    val msg: String? = null,
    val data: Map<String, SchoolProvinceDto>? = null,
)
