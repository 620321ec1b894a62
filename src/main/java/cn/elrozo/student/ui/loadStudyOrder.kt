/*
 * Switches the practical selection store to the study subject for a user order, passing along the
 * currently selected driver. On success it navigates to the main route; on other failures it
 * writes a message to unavailableRoute.
 */
package cn.elrozo.student.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import cn.elrozo.student.core.di.AppContainer
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.data.user.UserOrder
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun loadStudyOrder(
    order: UserOrder,
    container: AppContainer,
    practicalSelection: State<PracticalSelection>,
    navController: NavHostController,
    unavailableRoute: MutableState<String?>
) {
    // Subject "4" orders study k4; every other subject studies k1.
    val subject = if (order.subjectCode == "4") "k4" else "k1"
    // Failures other than cancellation are reported through unavailableRoute rather than thrown.
    val result = runCatching {
        container.practicalSelectionStore.selectStudy(
            subject,
            practicalSelection.value.driver
        )
    }
    // Navigation runs only after the store switch succeeds, so a failed switch leaves the current
    // screen as it is.
    if (result.isSuccess) {
        navController.navigate("main") {
            // popUpTo without inclusive keeps the existing main entry and drops everything above
            // it.
            popUpTo("main")
            launchSingleTop = true
        }
    }
    // Cancellation is rethrown so the calling coroutine still stops; a null or blank message falls
    // back to the fixed text.
    result.exceptionOrNull()?.let { error ->
        if (error is CancellationException) throw error
        unavailableRoute.value = error.message?.takeIf { it.isNotBlank() } ?: "订单科目切换失败"
    }
}
