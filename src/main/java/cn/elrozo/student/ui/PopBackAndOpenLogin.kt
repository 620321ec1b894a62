/*
 * Pops the current back-stack entry and then runs the supplied login callback, and both the class
 * and the function follow that order.
 */
package cn.elrozo.student.ui

import androidx.navigation.NavHostController

private class PopBackAndOpenLogin(
    private val navController: NavHostController,
    private val openLogin: () -> Unit,
) {
    operator fun invoke() {
        // popBackStack returns false when nothing can be popped, and that result is ignored, so
        // openLogin still runs.
        navController.popBackStack()
        openLogin()
    }
}

internal fun popBackAndOpenLogin(
    navController: NavHostController,
    openLogin: () -> Unit,
) {
    navController.popBackStack()
    openLogin()
}
