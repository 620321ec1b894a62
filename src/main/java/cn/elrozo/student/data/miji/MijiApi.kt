/*
 * Declares the Retrofit endpoints for the catalog and for code redemption; both return a generic
 * JSON payload inside ApiEnvelope, which the repository parses itself.
 */
package cn.elrozo.student.data.miji

import cn.elrozo.student.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface MijiApi {
    @GET("v3/miji/catalog")
    suspend fun catalog(@Query("car_type") carType: String = "small"): ApiEnvelope<JsonElement>

    /**
     * Sends the code as a form field named "code", so the request body is form-encoded rather than
     * JSON.
     */
    @FormUrlEncoded
    @POST("v3/miji/redeem")
    suspend fun redeem(@Field("code") code: String): ApiEnvelope<JsonElement>
}
