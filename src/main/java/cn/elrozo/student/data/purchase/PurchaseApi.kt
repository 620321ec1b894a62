/*
 * Declares the suspending Retrofit calls for module entitlements, purchase flags and promotion
 * status; each returns an ApiEnvelope, with JSON parsing left to PurchaseRepository.
 */
package cn.elrozo.student.data.purchase

import cn.elrozo.student.data.network.ApiEnvelope

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import retrofit2.http.GET
import retrofit2.http.Query

interface PurchaseApi {
    @GET("v3/my/auth-list") suspend fun authList(): ApiEnvelope<List<AuthModuleDto>>
    @GET("v3/product/buy-list") suspend fun buyList(): ApiEnvelope<JsonObject>
    /**
     * Both query parameters have defaults.
     */
    @GET("v3/promo/status")
    suspend fun promoStatus(
        @Query("platform") platform: String = "android",
        @Query("field_id") fieldId: String = "",
    ): ApiEnvelope<JsonElement>
}
