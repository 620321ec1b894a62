/*
 * Declares the Retrofit endpoints for theory practice, covering error and favorite histories,
 * category lists, exam scores, VIP progress, score ranking and question lists. It also declares
 * the calls that add or remove errors and favorites. Every method is a suspend function returning
 * an ApiEnvelope around a payload, so it must be called from a coroutine. Lookups pass their
 * inputs as query parameters, and the add and remove calls send a request object as the body.
 */
package cn.elrozo.student.data.theory

import cn.elrozo.student.data.network.ApiEnvelope

import com.google.gson.JsonElement

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface TheoryApi {
    /**
     * page defaults to 1, so callers wanting only the first page can omit it, and favorites pages
     * the same way.
     */
    @GET("v3/ll/errs")
    suspend fun errors(
        @Query("page") page: Int = 1,
        @Query("km") subject: String,
    ): ApiEnvelope<TheoryHistoryPayload>

    @GET("v3/ll/favs")
    suspend fun favorites(
        @Query("page") page: Int = 1,
        @Query("km") subject: String,
    ): ApiEnvelope<TheoryHistoryPayload>

    /**
     * Only the parent id is sent, and the reply uses the same catalog payload with untyped data as
     * the other category calls.
     */
    @GET("v3/ll2/cat")
    suspend fun subCategories(
        @Query("pid") parentId: String,
    ): ApiEnvelope<TheoryCatalogPayload>

    @GET("v3/ll2/big-cat")
    suspend fun bigCategories(
        @Query("type") type: Int,
        @Query("km") subject: String,
        @Query("driver") driver: String,
    ): ApiEnvelope<TheoryCatalogPayload>

    @GET("v3/ll/exms")
    suspend fun examScores(
        @Query("km") subject: String,
        @Query("driver") driver: String,
    ): ApiEnvelope<ExamScoresPayload>

    @GET("v3/ll2/bz-cat")
    suspend fun vipCategoryCount(
        @Query("driver") driver: String,
        @Query("km") subject: String,
        @Query("is_must") isMust: Int,
    ): ApiEnvelope<TheoryCatalogPayload>

    @GET("v3/vip/index")
    suspend fun vipOverview(
        @Query("km") subject: String,
        @Query("driver") driver: String,
    ): ApiEnvelope<VipOverviewPayload>

    @GET("v3/ll/jd")
    suspend fun vipProgress(
        @Query("type_id") typeId: Int,
        @Query("km") subject: String,
    ): ApiEnvelope<VipProgressPayload>

    /**
     * The progress travels as a JSON string inside a query parameter, which Retrofit URL-encodes,
     * rather than as a request body.
     */
    @GET("v3/ll/vip-record")
    suspend fun recordVipProgress(
        @Query("type_id") typeId: Int,
        @Query("json") progressJson: String,
        @Query("km") subject: String,
    ): ApiEnvelope<VipProgressMutationPayload>

    @GET("v3/ll/rank")
    suspend fun scoreRank(
        @Query("km") subject: String,
    ): ApiEnvelope<ScoreRankPayload>

    /**
     * The reply is kept as a raw JsonElement, as it is for the four error and favorite mutations
     * below, so callers decide how to read it.
     */
    @POST("v3/ll/exm")
    suspend fun submitExamScore(
        @Body request: SubmitExamScoreRequest,
    ): ApiEnvelope<JsonElement>

    @GET("v3/ll2/list")
    suspend fun questions(
        @Query("km") subject: String,
        @Query("driver") driver: String,
        @Query("type") practiceType: Int,
        @Query("pid") categoryId: String,
        @Query("id") questionId: String? = null,
    ): ApiEnvelope<TheoryPayload>

    @POST("v3/ll/erradd")
    suspend fun addError(
        @Body request: ErrorQuestionRequest,
    ): ApiEnvelope<JsonElement>

    @POST("v3/ll/errdel")
    suspend fun removeError(
        @Body request: RemoveErrorRequest,
    ): ApiEnvelope<JsonElement>

    @POST("v3/ll/favadd")
    suspend fun addFavorite(
        @Body request: FavoriteQuestionRequest,
    ): ApiEnvelope<JsonElement>

    @POST("v3/ll/favdel")
    suspend fun removeFavorite(
        @Body request: RemoveFavoriteRequest,
    ): ApiEnvelope<JsonElement>
}
