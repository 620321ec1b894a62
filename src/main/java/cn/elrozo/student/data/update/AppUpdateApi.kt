/*
 * Retrofit GET to v2/ver/up that sends appid and the caller's version and returns the update
 * payload inside an ApiEnvelope.
 */
package cn.elrozo.student.data.update

import cn.elrozo.student.data.network.ApiEnvelope
import retrofit2.http.GET
import retrofit2.http.Query

/** 版本检查接口。 */
interface AppUpdateApi {
    @GET("v2/ver/up")
    suspend fun check(
        @Query("appid") appId: Int = ANDROID_STUDENT_APP_ID,
        @Query("ver") currentVersion: String,
    ): ApiEnvelope<AppUpdatePayload>

    private companion object {
        // Sent as appid when callers omit it.
        const val ANDROID_STUDENT_APP_ID = 2
    }
}
