/*
 * Builds the URL once per set of inputs and passes either the result or the captured validation
 * failure to RestrictedWebScreen, which is limited to the H5 base.
 */
package cn.elrozo.student.ui.practical

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.elrozo.student.ui.web.RestrictedWebScreen

@Composable
fun PracticalWebScreen(h5BaseUrl:String, accessToken:String, deviceId:String, fieldId:String, mode:PracticalWebMode, onBack:()->Unit) {
  val target = remember(h5BaseUrl, accessToken, deviceId, fieldId, mode) {
    runCatching { buildPracticalWebUrl(h5BaseUrl, accessToken, deviceId, fieldId, mode) }
  }
  RestrictedWebScreen(title = mode.title, result = target, allowedBaseUrl = h5BaseUrl, onBack = onBack)
}
