/*
 * Declares Retrofit suspend endpoints for province, city and field lookup and for light question
 * data, each wrapped in ApiEnvelope. Provinces and fields come back as typed lists; the rest
 * return a raw Gson JsonElement that callers must parse.
 */
package cn.elrozo.student.data.light

import cn.elrozo.student.data.network.ApiEnvelope

import com.google.gson.JsonElement

import retrofit2.http.GET
import retrofit2.http.Query

interface LightApi {
    @GET("provinces/abbr")
    suspend fun provinces(): ApiEnvelope<List<LightProvinceDto>>

    @GET("provinces/city-alph")
    suspend fun cities(
        @Query("id") provinceId: String,
    ): ApiEnvelope<JsonElement>

    /**
     * Callers that omit type send type=3.
     */
    @GET("provinces/fields")
    suspend fun fields(
        @Query("id") cityId: String,
        @Query("type") type: Int = 3,
    ): ApiEnvelope<List<LightFieldDto>>

    /**
     * Callers that omit platform send android.
     */
    @GET("v1/light/index")
    suspend fun info(
        @Query("field_id") fieldId: String,
        @Query("platform") platform: String = "android",
    ): ApiEnvelope<JsonElement>

    @GET("v1/light/list")
    suspend fun questions(
        @Query("mod") mode: Int,
        @Query("field") fieldId: String,
    ): ApiEnvelope<JsonElement>

    @GET("v1/light/answer")
    suspend fun answerConfig(
        @Query("field_id") fieldId: String,
        @Query("hash") hash: String = DEFAULT_ANSWER_HASH,
    ): ApiEnvelope<JsonElement>

    /**
     * Sent as the hash query whenever answerConfig is called without one.
     */
    companion object {
        const val DEFAULT_ANSWER_HASH = "YOUR_ANSWER_HASH"
    }
}
