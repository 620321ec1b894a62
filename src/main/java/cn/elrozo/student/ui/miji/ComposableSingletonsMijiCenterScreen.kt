/*
 * Holds one composable lambda, created once, that shows a fixed grey 13.5sp Text; the getter hands
 * callers that same instance each time.
 */
package cn.elrozo.student.ui.miji

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsMijiCenterScreen {
  private val textLambda: @Composable () -> Unit = {
      Text(text = "请输入或粘贴激活密钥 / 口令", color = Color(0xFF9F8E84), fontSize = 13.5.sp)
  }

  val getTextLambda: @Composable () -> Unit
    get() = textLambda
}
