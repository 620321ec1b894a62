/*
 * Declares Retrofit suspend calls for login, SMS codes, logout and log-off, each wrapped in
 * ApiEnvelope.
 */
package cn.elrozo.student.data.auth

import cn.elrozo.student.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface AuthApi {
    /**
     * Both login styles yield LoginPayload; the other calls return untyped JsonElement.
     */
    @POST("v3/default/user-login")
    suspend fun passwordLogin(@Body request: PasswordLoginRequest): ApiEnvelope<LoginPayload>

    @POST("v3/default/phone-login")
    suspend fun phoneLogin(@Body request: PhoneLoginRequest): ApiEnvelope<LoginPayload>

    @POST("v3/default/sms-code")
    suspend fun sendSmsCode(@Body request: SmsCodeRequest): ApiEnvelope<JsonElement>

    /**
     * Bodiless GETs; paths lack a leading slash, so they resolve beneath the base URL.
     */
    @GET("v3/default/logout")
    suspend fun logout(): ApiEnvelope<JsonElement>

    @GET("v3/my/log-off")
    suspend fun logOff(): ApiEnvelope<JsonElement>
}
