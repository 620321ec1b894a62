/*
 * Adds the current token to outgoing requests as an access-token query parameter. It skips the
 * listed auth-free paths and URLs that already carry the parameter.
 */
package cn.elrozo.student.data.network

import okhttp3.Interceptor
import okhttp3.Response

class TokenQueryInterceptor(
  private val tokenProvider: () -> String?,
) : Interceptor {
  companion object {
    private const val ACCESS_TOKEN = "access-token"
    val authFreePaths = setOf(
      "/v3/default/phone-login",
      "/v3/default/user-login",
      "/v3/default/sms-code",
      "/v2/ver/up",
    )
  }

  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    val httpUrl = request.url
    if (httpUrl.queryParameter(ACCESS_TOKEN) != null || isAuthFree(httpUrl.encodedPath)) {
      return chain.proceed(request)
    }

    // A null or blank token sends the request unchanged instead of adding an empty parameter.
    val token = tokenProvider()?.takeIf { it.isNotBlank() } ?: return chain.proceed(request)
    val nextUrl = httpUrl.newBuilder()
      .addQueryParameter(ACCESS_TOKEN, token)
      .build()
    return chain.proceed(request.newBuilder().url(nextUrl).build())
  }

  private fun isAuthFree(path: String): Boolean {
    // This is a suffix match, so /api/v3/default/sms-code is also auth-free whatever prefix the
    // base URL adds.
    return authFreePaths.any { freePath -> path.endsWith(freePath) }
  }
}
