/*
 * Wraps a server response that counts as successful only when code is 200; any other code, or
 * missing data in requireData, becomes an ApiException.
 */
package cn.elrozo.student.data.network

data class ApiEnvelope<T>(
  val code: Int? = null,
  val msg: String? = null,
  val message: String? = null,
  val data: T? = null,
) {
  fun requireData(): T {
    ensureSuccess()
    return data ?: throw ApiException(code ?: -1, "服务器返回数据为空")
  }

  fun ensureSuccess(): T? {
    if (code != SUCCESS_CODE) {
      // The error text prefers message, then msg, then a fixed fallback, and a null code is
      // reported as -1.
      throw ApiException(code ?: -1, message.orEmpty().ifBlank { msg.orEmpty() }.ifBlank { "请求失败" })
    }
    return data
  }

  private companion object {
    const val SUCCESS_CODE = 200
  }
}
