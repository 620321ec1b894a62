/*
 * Declares Retrofit suspend endpoints for the user's orders, profile stats and updates, notices,
 * claims, activation and a gift request. Each call returns an ApiEnvelope, and calls whose payload
 * has no model use a raw Gson JsonElement. GET methods send their arguments as query parameters,
 * while POST methods send a request object as the body.
 */
package cn.elrozo.student.data.user

import cn.elrozo.student.data.network.ApiEnvelope

import com.google.gson.JsonElement

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface UserApi {
    /**
     * The pageSize argument is sent as the num query parameter, alongside page.
     */
    @GET("v3/my/order")
    suspend fun orders(
        @Query("page") page: Int,
        @Query("num") pageSize: Int,
    ): ApiEnvelope<UserOrderListDto>

    @GET("v3/my/info")
    suspend fun profileStats(
        @Query("km") subject: String,
        @Query("driver") driver: String,
    ): ApiEnvelope<ProfileStatsDto>

    @POST("v3/my/up")
    suspend fun updateProfile(
        @Body request: ProfileUpdateRequest,
    ): ApiEnvelope<JsonElement>

    /**
     * km is sent as an Int here, unlike the String km in profileStats.
     */
    @GET("v3/my/up-info")
    suspend fun updateStudyProfile(
        @Query("car_type") driver: String,
        @Query("km") subject: Int,
        @Query("city_id") cityId: String,
        @Query("is_study") isStudying: Int,
    ): ApiEnvelope<JsonElement>

    @GET("v1/notice/notices")
    suspend fun messages(
        @Query("app_id") appId: Int,
    ): ApiEnvelope<StudentNoticeListDto>

    @GET("v1/notice/notice")
    suspend fun message(
        @Query("id") id: String,
    ): ApiEnvelope<StudentNoticeDetailDto>

    @POST("v3/stu/form")
    suspend fun submitClaim(
        @Body request: ClaimSubmissionRequest,
    ): ApiEnvelope<JsonElement>

    @POST("v3/my/active")
    suspend fun activate(
        @Body request: ActivationRequest,
    ): ApiEnvelope<JsonElement>

    @GET("v3/my/get-vip")
    suspend fun receiveGift(): ApiEnvelope<JsonElement>
}
