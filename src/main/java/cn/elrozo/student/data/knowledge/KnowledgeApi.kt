/*
 * Retrofit suspend endpoints that fetch articles for a subject number and one page of the social
 * flow, each wrapped in ApiEnvelope.
 */
package cn.elrozo.student.data.knowledge

import cn.elrozo.student.data.network.ApiEnvelope
import retrofit2.http.GET
import retrofit2.http.Query

interface KnowledgeApi {
    @GET("v1/article/km")
    suspend fun news(@Query("km") subject: Int): ApiEnvelope<KnowledgeNewsPayload>

    @GET("v3/social/flows")
    suspend fun flows(
        @Query("page") page: Int,
        @Query("num") pageSize: Int,
    ): ApiEnvelope<KnowledgeFlowPayload>
}
