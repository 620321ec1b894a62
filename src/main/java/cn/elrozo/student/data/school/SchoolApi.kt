/*
 * Declares the Retrofit endpoints for school binding, city lookup, listings, map points, coach
 * ranking, details, drivers and lead forms. Every call is a suspend function returning an
 * ApiEnvelope, so it must run inside a coroutine and callers unwrap the envelope themselves.
 */
package cn.elrozo.student.data.school

import cn.elrozo.student.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface SchoolApi {
    /**
     * Both POST calls, binding and form submission, return an untyped JsonElement payload instead
     * of a DTO.
     */
    @POST("v3/my/up")
    suspend fun bindSchool(@Body request: SchoolBindingRequestDto): ApiEnvelope<JsonElement>

    @GET("provinces/school")
    suspend fun bindingSchools(@Query("city_id") cityId: String): ApiEnvelope<List<SchoolBindingDto>>

    @GET("v3/index/all-city")
    suspend fun cities(): ApiEnvelope<SchoolCityDirectoryDto>

    /**
     * Paged like schools: page and num choose the page and its size, sent together with the
     * caller's coordinates and city.
     */
    @GET("v3/school/coach-score")
    suspend fun coachRank(
        @Query("lat") latitude: Double,
        @Query("lon") longitude: Double,
        @Query("city_id") cityId: String,
        @Query("page") page: Int,
        @Query("num") pageSize: Int,
    ): ApiEnvelope<List<SchoolCoachRankDto>>

    @GET("v3/school/school-info")
    suspend fun detail(
        @Query("school_id") schoolId: String,
        @Query("lat") latitude: Double,
        @Query("lon") longitude: Double,
    ): ApiEnvelope<SchoolDetailDto>

    @GET("v3/ll2/drivers")
    suspend fun drivers(): ApiEnvelope<List<SchoolDriverDto>>

    @GET("v3/school/index")
    suspend fun home(): ApiEnvelope<SchoolHomeDto>

    /**
     * Sends the city under the "city" query key, not "city_id" as the other city-filtered calls
     * do.
     */
    @GET("v3/school/school-map")
    suspend fun nearbySchools(
        @Query("lat") latitude: Double,
        @Query("lon") longitude: Double,
        @Query("city") cityId: String,
    ): ApiEnvelope<List<SchoolMapDto>>

    /**
     * The sort value is sent as the "type" query parameter.
     */
    @GET("v3/school/school-list")
    suspend fun schools(
        @Query("lat") latitude: Double,
        @Query("lon") longitude: Double,
        @Query("city_id") cityId: String,
        @Query("type") sort: Int,
        @Query("page") page: Int,
        @Query("num") pageSize: Int,
    ): ApiEnvelope<List<SchoolDto>>

    @POST("v3/school/form")
    suspend fun submitForm(@Body request: SchoolLeadRequestDto): ApiEnvelope<JsonElement>
}
