/*
 * Carries the server's numeric code along with the failure message for callers.
 */
package cn.elrozo.student.data.network

class ApiException(
  val code: Int,
  override val message: String,
) : Exception(message)
