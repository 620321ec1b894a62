/*
 * Holds three composable lambdas with a RowScope receiver, each showing one fixed label: "知道了"
 * (got it), "确认答案" (confirm answer) and "重试" (retry). Each is built once as a property of this
 * object, so every use shares the same instance rather than creating a new lambda on each
 * recomposition.
 */
package cn.elrozo.student.ui.answer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsAnswerPracticeScreen {
    internal val `lambda$-2092711330`: @Composable RowScope.() -> Unit = composableLambdaInstance(-2092711330, false, @Composable fun RowScope.() {
        Text(text = "知道了")
    }) as @Composable RowScope.() -> Unit

    internal val `lambda$1326114077`: @Composable RowScope.() -> Unit = composableLambdaInstance(1326114077, false, @Composable fun RowScope.() {
        // Only this label sets its own size and weight; the other two keep the style of the
        // surrounding text.
        Text(text = "确认答案", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }) as @Composable RowScope.() -> Unit

    internal val `lambda$1841890417`: @Composable RowScope.() -> Unit = composableLambdaInstance(1841890417, false, @Composable fun RowScope.() {
        Text(text = "重试")
    }) as @Composable RowScope.() -> Unit
}
