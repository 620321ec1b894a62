/*
 * Pops the top back-stack entry first, then invokes the openLogin callback afterward.
 */
package cn.elrozo.student.ui

import androidx.navigation.NavHostController

internal suspend fun popBackStackOpenLogin72(
    navController: NavHostController,
    openLogin: () -> Unit
) {
    navController.popBackStack()
    openLogin()
}
