/*
 * Wraps one optional Gson JsonElement and leaves its structure unparsed.
 */
package cn.elrozo.student.data.theory

import com.google.gson.JsonElement

data class VipProgressLogDto(
    val json: JsonElement? = null,
)
