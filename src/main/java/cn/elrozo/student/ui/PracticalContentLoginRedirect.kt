package cn.elrozo.student.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Uri.encode keeps a lessonId containing '/' or '?' as one route segment; the return route is
 * saved before leaving.
 */
internal fun practicalContentLoginRedirect(
    lessonId: String,
    navController: NavHostController,
    openLogin: () -> Unit,
    pendingAfterLoginRoute: MutableState<String?>,
) {
    // Remember where to return once the user has logged in
    pendingAfterLoginRoute.value = "practical-content/" + Uri.encode(lessonId)
    navController.popBackStack()
    openLogin()
}
