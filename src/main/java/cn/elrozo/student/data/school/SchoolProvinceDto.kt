/*
 * Both the province and its cities reuse SchoolCityDto, and both fields default to null when
 * absent.
 */
package cn.elrozo.student.data.school

data class SchoolProvinceDto(
    val province: SchoolCityDto? = null,
    val citys: List<SchoolCityDto>? = null
)
