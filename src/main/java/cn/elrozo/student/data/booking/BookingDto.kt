/*
 * Holds one booking entry where every field is an optional string defaulting to null, so any field
 * may be absent.
 */
package cn.elrozo.student.data.booking

data class BookingDto(
    val id: String? = null,
    val head_portrait: String? = null,
    val nickname: String? = null,
    val status: String? = null,
    val status_txt: String? = null,
    val day: String? = null,
    val hour: String? = null,
    val km_txt: String? = null,
    val msg: String? = null,
    val created_at: String? = null,
)
