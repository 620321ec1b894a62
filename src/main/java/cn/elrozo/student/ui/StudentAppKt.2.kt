package cn.elrozo.student.ui

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import cn.elrozo.student.core.di.AppContainer
import cn.elrozo.student.data.session.AuthSession
import cn.elrozo.student.ui.main.MainShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Drops any pending payment, clears an expired session in the background and shows the login screen.
private fun openLogin(
    session: AuthSession?,
    scope: CoroutineScope,
    controller: NavHostController,
    pendingPayment: MutableState<PendingPayment?>,
    container: AppContainer,
) {
    // The pending payment is dropped before navigating, so it does not carry into the login flow.
    pendingPayment.value = null
    // A null session or an active one is left as is; only an expired session is cleared.
    if (session != null && !session.isActive()) {
        // Clearing runs in the background, so the login screen can open before clearLogin
        // finishes.
        scope.launch {
            clearLogin(container)
        }
    }
    controller.navigate("login")
}

// Hosts the main shell inside a navigation destination.
@Composable
private fun AnimatedContentScope.MainRoute(
    container: AppContainer,
    session: AuthSession?,
    sessionIsActive: Boolean,
    controller: NavHostController,
    onOpenLogin: () -> Unit,
    sessionState: State<*>,
    scope: CoroutineScope,
    context: Context,
    onLogout: () -> Unit,
    onSwitchAccount: () -> Unit,
    onExit: () -> Unit,
    hintShown: MutableState<Boolean>,
    message: MutableState<String>,
    routeState: MutableState<String>,
    selectionState: MutableState<String>,
) {
    // The route lambda is rebuilt only when a remember key changes; the state holders it captures
    // are read when a route fires.
    MainShell(
        session,
        sessionIsActive,
        container.practicalRepository,
        container.practicalSelectionStore,
        container.purchaseRepository,
        container.theoryRepository,
        container.mijiRepository,
        container.userRepository,
        container.schoolRepository,
        container.schoolLocationProvider,
        container.config.cdnBaseUrl,
        container.config.mediaBaseUrl,
        hintShown.value,
        remember { { hintShown.value = true } },
        remember(controller) {
            { lessonId: String -> openPracticalContent(controller, message, lessonId) }
        },
        remember(
            controller,
            sessionIsActive,
            onOpenLogin,
            this@MainRoute,
            sessionState,
            session,
            scope,
            container,
            context,
            onLogout,
            onSwitchAccount,
        ) {
            { route: String ->
                handleMainShellRoute(
                    controller,
                    sessionIsActive,
                    onOpenLogin,
                    this@MainRoute,
                    session,
                    scope,
                    context,
                    onLogout,
                    onSwitchAccount,
                    routeState,
                    hintShown,
                    sessionState,
                    container,
                    selectionState,
                    message,
                    route,
                )
            }
        },
        onExit,
    )
}

// Opens the practical lesson content, or reports a missing lesson id.
private fun openPracticalContent(
    controller: NavHostController,
    message: MutableState<String>,
    lessonId: String,
) {
    // Blank ids, including whitespace-only ones, never navigate and only set the message.
    if (lessonId.isBlank()) {
        message.value = "科二课程标识为空"
    } else {
        // Uri.encode keeps the id as one path segment, so "a/b" is sent as "a%2Fb" rather than
        // adding a route level.
        controller.navigate("practical-content/" + Uri.encode(lessonId))
    }
}
