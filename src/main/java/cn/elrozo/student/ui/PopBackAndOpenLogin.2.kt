package cn.elrozo.student.ui

import androidx.navigation.NavHostController

internal fun popBackAndOpenLogin(
    navController: NavHostController,
    openLogin: () -> Unit,
) {
    // Pop first; if it ran after openLogin, it could pop the login screen instead.
    navController.popBackStack()
    openLogin()
}
