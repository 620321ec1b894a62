/*
 * Pairs the must and optional page counts with a list of theory areas.
 */
package cn.elrozo.student.data.theory

data class Vip500Catalog(
    val mustPages: Int,
    val optionalPages: Int,
    val areas: List<TheoryArea>,
)
