/*
 * Groups a province's id and name with its nested list of SchoolCity entries.
 */
package cn.elrozo.student.data.school

data class SchoolProvince(val id: String, val name: String, val cities: List<SchoolCity>)
