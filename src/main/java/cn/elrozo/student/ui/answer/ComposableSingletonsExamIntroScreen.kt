/*
 * Holds five composable lambdas, each showing one fixed text. Four take a RowScope receiver and
 * show "重试" (retry), "确定" (OK), "取消" (cancel) and "知道了" (got it). Each is built once as a property
 * of this object, so every use shares the same instance.
 */
package cn.elrozo.student.ui.answer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsExamIntroScreen {
    internal val `lambda$-1364001215`: @Composable RowScope.() -> Unit = composableLambdaInstance(-1364001215, false, @Composable fun RowScope.() {
        Text(text = "重试")
    }) as @Composable RowScope.() -> Unit

    internal val `lambda$534062586`: @Composable RowScope.() -> Unit = composableLambdaInstance(534062586, false, @Composable fun RowScope.() {
        Text(text = "确定")
    }) as @Composable RowScope.() -> Unit

    internal val `lambda$-1228763140`: @Composable RowScope.() -> Unit = composableLambdaInstance(-1228763140, false, @Composable fun RowScope.() {
        Text(text = "取消")
    }) as @Composable RowScope.() -> Unit

    /**
     * This lambda has no RowScope receiver. Its notice says that once the exam starts, no score is
     * recorded if the student leaves before submitting and scores no more than 10, or is not
     * logged in.
     */
    internal val `lambda$2073606786`: @Composable () -> Unit = composableLambdaInstance(2073606786, false, @Composable fun() {
        Text(text = "注意：一旦开始考试，未交卷中途退出并且成绩未达到10分以上或者未登录不记录成绩")
    }) as @Composable () -> Unit

    internal val `lambda$1262870426`: @Composable RowScope.() -> Unit = composableLambdaInstance(1262870426, false, @Composable fun RowScope.() {
        Text(text = "知道了")
    }) as @Composable RowScope.() -> Unit
}
