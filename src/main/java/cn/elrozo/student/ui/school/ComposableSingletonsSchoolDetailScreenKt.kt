/*
 * Holds the school detail screen's retry button label as one shared lambda, created once inside a
 * singleton object.
 */
package cn.elrozo.student.ui.school

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSchoolDetailScreen {
  // Label of the retry button
  internal val `lambda$464036421`: @Composable RowScope.() -> Unit = {
    Text("重试")
  }
}
