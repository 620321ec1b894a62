/*
 * Pops the top back-stack entry, then runs the openLogin callback, in that order.
 */
package cn.elrozo.student.ui

import androidx.navigation.NavHostController

internal suspend fun popBackStackOpenLogin77(
    navController: NavHostController,
    openLogin: () -> Unit
) {
    navController.popBackStack()
    openLogin()
}
