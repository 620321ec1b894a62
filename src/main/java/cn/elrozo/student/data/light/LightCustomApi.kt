/*
 * Declares Retrofit suspend endpoints for custom light banks: status, image analysis, saving,
 * voice repair, field lookup, listing and deletion. Save, repair and delete send their request
 * objects as JSON bodies. Every response is a raw JsonElement inside ApiEnvelope, so callers must
 * parse it.
 */
package cn.elrozo.student.data.light

import cn.elrozo.student.data.network.ApiEnvelope

import com.google.gson.JsonElement

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface LightCustomApi {
    @GET("v3/light-custom/status")
    suspend fun status(): ApiEnvelope<JsonElement>

    /**
     * Each image goes up as its own part, and each text value travels as a separately named part.
     * Callers must therefore build the MultipartBody.Part list and the RequestBody values
     * themselves before calling.
     */
    @Multipart
    @POST("v3/light-custom/analyze")
    suspend fun analyzeImages(
        @Part images: List<MultipartBody.Part>,
        @Part("province_id") provinceId: RequestBody,
        @Part("city_id") cityId: RequestBody,
        @Part("field_id") fieldId: RequestBody,
        @Part("custom_field_name") customFieldName: RequestBody,
        @Part("source") source: RequestBody,
    ): ApiEnvelope<JsonElement>

    @POST("v3/light-custom/save")
    suspend fun saveCustomBank(
        @Body body: LightSaveBankRequest,
    ): ApiEnvelope<JsonElement>

    @POST("v3/light-custom/repair-voice")
    suspend fun repairVoice(
        @Body body: LightRepairVoiceRequest,
    ): ApiEnvelope<JsonElement>

    /**
     * When province_id is omitted, the query parameter is still sent, with the default value.
     */
    @GET("v3/light-custom/fields")
    suspend fun fields(
        @Query("city_id") cityId: String,
        @Query("province_id") provinceId: String = "",
    ): ApiEnvelope<JsonElement>

    @GET("v3/light-custom/my-banks")
    suspend fun myBanks(): ApiEnvelope<JsonElement>

    @POST("v3/light-custom/delete")
    suspend fun deleteBank(
        @Body body: LightDeleteBankRequest,
    ): ApiEnvelope<JsonElement>
}
