/*
 * Calls onUnauthorized on an HTTP 401 whose request carried an access-token, and passes every
 * response through unchanged.
 */
package cn.elrozo.student.data.network

import okhttp3.Interceptor
import okhttp3.Response

class UnauthorizedSessionInterceptor(
  private val onUnauthorized: () -> Unit,
) : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val response = chain.proceed(chain.request())
    // Reads the final request URL, so a 401 on a call made without a token does not trigger the
    // callback.
    val hasAccessToken = response.request.url.queryParameter(ACCESS_TOKEN) != null
    if (response.code == HTTP_UNAUTHORIZED && hasAccessToken) {
      onUnauthorized()
    }
    return response
  }

  private companion object {
    const val ACCESS_TOKEN = "access-token"
    const val HTTP_UNAUTHORIZED = 401
  }
}
