/*
 * Stored composable lambdas that each draw fixed 16 sp text inside a button row, one tinted
 * PrivacyRefuse and one PrivacyAccent.
 */
package cn.elrozo.student.ui.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object ComposableSingletonsPrivacyGate {
    /**
     * Held as vals in an object, so every caller reuses the same lambda instance.
     */
    internal val refuseButtonLabel: @Composable RowScope.() -> Unit = @Composable {
            Text("暂不同意", color = PrivacyRefuse, fontSize = 16.sp)

    }

    internal val acceptButtonLabel: @Composable RowScope.() -> Unit = @Composable {
            Text("同意并接受", color = PrivacyAccent, fontSize = 16.sp)

    }
}
