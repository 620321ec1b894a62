/*
 * Holds fixed composable lambdas for the booking coach screen: a progress spinner drawn in column
 * content, text labels for row slots, a spacer for a lazy list item, and two receiverless text
 * lambdas. Each is a val in an object, so it is built once and every caller shares that instance.
 */
package cn.elrozo.student.ui.booking

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Shared composable lambdas used by the booking coach screen. */
object ComposableSingletonsBookingCoachScreen {
  internal val `lambda$928452198`: @Composable ColumnScope.() -> Unit = {
    CircularProgressIndicator()
  }

  internal val `lambda$2061990271`: @Composable RowScope.() -> Unit = {
    Text("\u91cd\u8bd5")
  }

  /**
   * fillParentMaxHeight is only available inside LazyItemScope, so this spacer fills the lazy
   * list's visible height.
   */
  internal val `lambda$_1537384063`: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.fillParentMaxHeight())
  }

  internal val `lambda$1091335203`: @Composable RowScope.() -> Unit = {
    Text("\u53d6\u6d88")
  }

  /**
   * Has no receiver, so it fits any plain composable slot.
   */
  internal val `lambda$1318393785`: @Composable () -> Unit = {
    Text("\u65f6\u95f4\uff081-24\u70b9\uff09")
  }

  internal val `lambda$_74200080`: @Composable () -> Unit = {
    Text("\u7559\u8a00\uff0820\u5b57\u4ee5\u5185\uff09")
  }

  internal val `lambda$_967960142`: @Composable RowScope.() -> Unit = {
    Text("\u786e\u5b9a")
  }

  /**
   * Shows the same text as the lambda above, but is kept as a separate instance.
   */
  internal val `lambda$1823908848`: @Composable RowScope.() -> Unit = {
    Text("\u53d6\u6d88")
  }
}
