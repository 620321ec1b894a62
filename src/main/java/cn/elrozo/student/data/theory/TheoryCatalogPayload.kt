/*
 * Wraps a category reply whose data stays an untyped JsonElement for callers to parse.
 */
package cn.elrozo.student.data.theory

import com.google.gson.JsonElement

data class TheoryCatalogPayload(
    val status: Int? = null,
    val data: JsonElement? = null,
    val msg: String? = null,
)
