/*
 * Holds one composable lambda for Row content showing the text 确定 (confirm), created once in an
 * object and reused.
 */
@file:Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming", "ClassName", "ObjectPropertyName")

package cn.elrozo.student.ui.practical

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsPracticalScreens {
    internal val `lambda$1172437715`: @Composable RowScope.() -> Unit = {
        Text(text = "确定")
    }
}
