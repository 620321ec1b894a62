/*
 * A full school record whose coordinates, price and distance may be null, while its flags, years
 * and score are always set.
 */
package cn.elrozo.student.data.school

data class School(
    val id: String,
    val name: String,
    val description: String,
    val imageUrl: String,
    val address: String,
    val latitude: Double?,
    val longitude: Double?,
    val vip: Boolean,
    val certified: Boolean,
    val years: Int,
    val price: Double?,
    val score: Int,
    val distanceKm: Double?,
)
