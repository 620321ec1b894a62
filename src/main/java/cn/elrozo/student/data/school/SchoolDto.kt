/*
 * Describes one school as nullable strings defaulting to null, even numeric-looking values like
 * lat, lon, price and score, which need parsing before arithmetic.
 */
package cn.elrozo.student.data.school

data class SchoolDto(
    val id: String? = null,
    val name: String? = null,
    val instr: String? = null,
    val logo: String? = null,
    val address: String? = null,
    val lat: String? = null,
    val lon: String? = null,
    val is_vip: String? = null,
    val is_vip1: String? = null,
    val is_zs: String? = null,
    val price: String? = null,
    val score: String? = null,
    val distance: String? = null,
)
