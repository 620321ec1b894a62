/*
 * Declares Retrofit suspend GET calls, so each must be called from a coroutine, and each decodes
 * its response into an ApiEnvelope around a DTO declared alongside. Calls are independent, but
 * several take a field id, the kind of id that fields() returns in PracticalFieldDto, so that call
 * usually comes first. Subject is always sent as the km query value.
 */
package cn.elrozo.student.data.practical

import cn.elrozo.student.data.network.ApiEnvelope
import retrofit2.http.GET
import retrofit2.http.Query

interface PracticalApi {
    @GET("v3/km/jcs")
    suspend fun catalog(@Query("km") subject: Int): ApiEnvelope<PracticalCatalogDto>

    /**
     * Every query parameter is a non-null value, so Retrofit always sends all four, even an empty
     * string such as "field_id=".
     */
    @GET("v3/km/index")
    suspend fun home(
        @Query("city_id") cityId: String,
        @Query("driver") driver: String,
        @Query("km") subject: Int,
        @Query("field_id") fieldId: String,
    ): ApiEnvelope<PracticalHomeDto>

    /**
     * Returns the fields for one city and subject as a plain list inside the envelope.
     */
    @GET("v3/km/city-fields")
    suspend fun fields(
        @Query("city_id") cityId: String,
        @Query("km") subject: Int,
    ): ApiEnvelope<List<PracticalFieldDto>>

    @GET("v3/km/lesson-list")
    suspend fun lessons(
        @Query("field_id") fieldId: String,
        @Query("km") subject: Int,
    ): ApiEnvelope<List<PracticalLessonDto>>

    @GET("v3/km/lesson-tag")
    suspend fun lessonFields(
        @Query("km") subject: Int,
        @Query("city_id") cityId: String,
    ): ApiEnvelope<PracticalLessonFieldsDto>

    @GET("v1/lesson/roads")
    suspend fun lessonRoads(@Query("field_id") fieldId: String): ApiEnvelope<List<PracticalRoadDto>>

    @GET("v1/lesson/details")
    suspend fun lessonDetail(@Query("lesson_id") lessonId: String): ApiEnvelope<PracticalLessonDetailDto>

    /**
     * The article arrives nested one level down, inside PracticalArticlePayload.
     */
    @GET("v1/article/details")
    suspend fun article(@Query("id") id: String): ApiEnvelope<PracticalArticlePayload>
}
