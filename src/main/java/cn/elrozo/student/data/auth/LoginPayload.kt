/*
 * Gson maps the login response into this class, with SerializedName linking the snake_case keys to
 * camelCase properties.
 */
package cn.elrozo.student.data.auth

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so absent keys stay null; expirationTime and did stay raw JsonElement.
 */
data class LoginPayload(
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("refresh_token") val refreshToken: String? = null,
    @SerializedName("expiration_time") val expirationTime: JsonElement? = null,
    val analysis: JsonObject? = null,
    val did: JsonElement? = null,
    val status: Int? = null,
    val msg: String? = null
)
