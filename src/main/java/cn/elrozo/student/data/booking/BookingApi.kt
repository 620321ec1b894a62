/*
 * Declares Retrofit suspend calls for booking: paged lists of bookings and coaches, one coach's
 * schedule for a given day, and posts that create a booking or change its status, each reply
 * wrapped in ApiEnvelope.
 */
package cn.elrozo.student.data.booking

import cn.elrozo.student.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface BookingApi {
    @GET("v3/books/stu-list")
    suspend fun bookings(@Query("page") page: Int, @Query("num") pageSize: Int): ApiEnvelope<BookingListDto>

    @GET("v3/books/coachs")
    suspend fun coaches(@Query("page") page: Int, @Query("num") pageSize: Int): ApiEnvelope<BookingCoachListDto>

    @GET("v3/books/coach-list")
    suspend fun schedule(@Query("day") day: String, @Query("id") coachId: String): ApiEnvelope<BookingScheduleDto>

    /**
     * Both posts send a JSON body and leave the reply untyped as JsonElement.
     */
    @POST("v3/books/book")
    suspend fun create(@Body request: BookingCreateRequest): ApiEnvelope<JsonElement>

    @POST("v3/books/status")
    suspend fun updateStatus(@Body request: BookingStatusRequest): ApiEnvelope<JsonElement>
}
