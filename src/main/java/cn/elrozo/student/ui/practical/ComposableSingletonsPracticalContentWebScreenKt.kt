/*
 * Holds one composable lambda for Row content that shows the label 立即购买 (buy now), kept in an
 * object so it is created once and reused.
 */
@file:Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming", "ClassName", "ObjectPropertyName")

package cn.elrozo.student.ui.practical

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsPracticalContentWebScreen {
    internal val `lambda$382465650`: @Composable RowScope.() -> Unit = {
        Text(text = "立即购买")
    }
}
