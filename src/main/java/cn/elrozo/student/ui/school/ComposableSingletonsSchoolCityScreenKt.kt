/*
 * Holds fixed composable content for the school city screen as values of one object: a retry
 * button label, a search placeholder drawn in the secondary text color at 14 sp, and a centered
 * "no match" message. None of these lambdas takes parameters or captures state, so each is built
 * once and reused as is.
 */
package cn.elrozo.student.ui.school

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elrozo.student.ui.theme.TextSecondary

/**
 * The object initializes these vals once, so every read returns the same lambda instance. The
 * receiver types fix where each one can run: RowScope for button content and LazyItemScope for an
 * item of a lazy list.
 */
internal object ComposableSingletonsSchoolCityScreen {
  // Label of the retry button
  internal val `lambda$997858651`: @Composable RowScope.() -> Unit = {
    Text("重试")
  }

  // Placeholder of the city search field
  internal val `lambda$_54397492`: @Composable () -> Unit = {
    Text("搜索城市名称", color = TextSecondary, fontSize = 14.sp)
  }

  // Shown when no city matches the search
  internal val `lambda$1851349345`: @Composable LazyItemScope.() -> Unit = {
    Text(
      "未找到匹配的城市",
      modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
      color = TextSecondary,
      textAlign = TextAlign.Center
    )
  }
}
