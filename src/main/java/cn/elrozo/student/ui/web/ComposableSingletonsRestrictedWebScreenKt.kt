/*
 * Holds three prebuilt row-content composables, each drawing one fixed Text label (Retry, Cancel,
 * Confirm), so callers reuse one instance rather than creating a new lambda on each recomposition.
 */
package cn.elrozo.student.ui.web

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 单例模块：缓存无捕获 lambda，避免重组时分配。
 */
object ComposableSingletonsRestrictedWebScreenKt {

    /**
     * The RowScope receiver lets this be passed straight into any row-scoped content slot.
     */
    internal val `lambda$-71034003`: @Composable RowScope.() -> Unit = {
        Text(
            text = "重试",
        )
    }

    internal val `lambda$-1295564943`: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
        )
    }

    internal val `lambda$-1792150316`: @Composable RowScope.() -> Unit = {
        Text(
            text = "确认",
        )
    }
}
