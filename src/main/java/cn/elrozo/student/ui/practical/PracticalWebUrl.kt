/*
 * Checks the inputs, appends the mode's path to an HTTPS base, and adds query parameters. Coach
 * puts access_token before fieldid, and the other modes reverse that order.
 */
package cn.elrozo.student.ui.practical

import okhttp3.HttpUrl.Companion.toHttpUrl

fun buildPracticalWebUrl(baseUrl:String, accessToken:String, deviceId:String, fieldId:String, mode:PracticalWebMode):String {
  require(baseUrl.isNotBlank()) { "H5 地址未配置" }
  require(accessToken.isNotBlank()) { "请先登录" }
  require(fieldId.isNotBlank()) { "请先选择考场" }
  // toHttpUrl throws IllegalArgumentException on a malformed base.
  val base = baseUrl.toHttpUrl()
  require(base.isHttps) { "H5 地址必须使用 HTTPS" }
  val builder = base.newBuilder().addPathSegments(mode.path)
  if (mode == PracticalWebMode.Coach) builder.addQueryParameter("access_token", accessToken).addQueryParameter("fieldid", fieldId)
  else builder.addQueryParameter("fieldid", fieldId).addQueryParameter("access_token", accessToken)
  return builder.addQueryParameter("did", deviceId).build().toString()
}
