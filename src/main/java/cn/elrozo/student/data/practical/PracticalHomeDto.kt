/*
 * Raw JSON shape for the practical home, with field names kept as the keys arrive.
 */
package cn.elrozo.student.data.practical

import com.google.gson.JsonElement

/**
 * Every field defaults to null; k2_lesson and k3_lesson stay untyped JsonElement trees.
 */
data class PracticalHomeDto(
    val ll_cnt: Int? = null,
    val ll_ver: Int? = null,
    val dh_list: List<PracticalItemDto>? = null,
    val jj_list: List<PracticalItemDto>? = null,
    val jc_list: List<PracticalItemDto>? = null,
    val k2_lesson: JsonElement? = null,
    val k3_lesson: JsonElement? = null,
    val k3_light: PracticalItemDto? = null,
)
