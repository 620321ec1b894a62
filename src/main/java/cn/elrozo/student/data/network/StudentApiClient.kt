/*
 * Builds one Retrofit setup on the configured base URL, whose OkHttp client adds the access token
 * and reports 401 responses. create returns ordinary services, and createLongTimeout returns
 * services on a copy of that client with longer timeouts.
 */
package cn.elrozo.student.data.network

import cn.elrozo.student.core.AppConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class StudentApiClient(
  private val appConfig: AppConfig,
  tokenProvider: () -> String?,
  onUnauthorized: () -> Unit,
) {
  private val okHttpClient: OkHttpClient
  private val retrofit: Retrofit
  init {
    // Fails construction early, with a configuration hint, when the base URL is blank.
    require(appConfig.apiBaseUrl.isNotBlank()) {
      "STU_API_BASE_URL is required in local.properties or environment"
    }
    // The token interceptor runs first, so the 401 check sees the request after the token has been
    // added.
    okHttpClient = OkHttpClient.Builder()
      .addInterceptor(TokenQueryInterceptor(tokenProvider))
      .addInterceptor(UnauthorizedSessionInterceptor(onUnauthorized))
      .build()
    retrofit = Retrofit.Builder()
      .baseUrl(appConfig.apiBaseUrl)
      .client(okHttpClient)
      .addConverterFactory(GsonConverterFactory.create())
      .build()
  }

  fun <T> create(service: Class<T>): T = retrofit.create(service)

  // 基于同一客户端另建一个超时更长的 Retrofit 服务
  fun <T> createLongTimeout(
    service: Class<T>,
    readTimeoutSeconds: Long = 90,
    writeTimeoutSeconds: Long = 60,
  ): T {
    // newBuilder keeps the same interceptors, connection pool and dispatcher, and only the
    // timeouts change.
    val longClient = okHttpClient.newBuilder()
      .connectTimeout(20, TimeUnit.SECONDS)
      .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
      .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
      .build()
    return Retrofit.Builder()
      .baseUrl(appConfig.apiBaseUrl)
      .client(longClient)
      .addConverterFactory(GsonConverterFactory.create())
      .build()
      .create(service)
  }
}
