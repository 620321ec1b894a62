/*
 * Wire coach record; every field is nullable and defaults to null.
 */
package cn.elrozo.student.data.booking

data class BookingCoachDto(val id: String? = null, val nickname: String? = null, val head_portrait: String? = null, val nums: String? = null)
