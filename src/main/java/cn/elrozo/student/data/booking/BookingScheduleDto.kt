/*
 * Carries a booking schedule list as an untyped Gson JsonElement, null when absent.
 */
package cn.elrozo.student.data.booking

import com.google.gson.JsonElement

data class BookingScheduleDto(
    val list: JsonElement? = null,
)
