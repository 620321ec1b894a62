package cn.elrozo.student.data.user

import com.google.gson.JsonElement

/**
 * 资料更新请求体：`key` 为要修改的字段名，`value` 为其新值（[JsonElement]，由调用方构造）。
 */
data class ProfileUpdateRequest(
    val key: String,
    val value: JsonElement,
)
