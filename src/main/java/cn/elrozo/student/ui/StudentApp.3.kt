package cn.elrozo.student.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.elrozo.student.core.di.AppContainer
import cn.elrozo.student.data.session.AuthSession
import cn.elrozo.student.data.session.memberId
import cn.elrozo.student.data.session.phone
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.ui.auth.LoginScreen
import cn.elrozo.student.ui.payment.PaymentWebScreen
import cn.elrozo.student.ui.profile.StudySelectionScreen
import cn.elrozo.student.ui.school.SchoolLeadScreen
import cn.elrozo.student.ui.school.schoolLeadKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun AnimatedContentScope.SchoolLeadEntry(
    container: AppContainer,
    hasPractical: Boolean,
    session: AuthSession?,
    nav: NavHostController,
    onDismiss: () -> Unit,
    backStackEntry: NavBackStackEntry,
) {
    val leadKind = backStackEntry.arguments?.getString("kind").schoolLeadKind()
    // Member id and phone are empty strings unless the session is active.
    SchoolLeadScreen(
        leadKind = leadKind,
        repository = container.schoolRepository,
        practicalSelectionStore = container.practicalSelectionStore,
        locationProvider = container.schoolLocationProvider,
        hasPracticalField = hasPractical,
        memberId = session?.takeIf { it.isActive() }?.memberId().orEmpty(),
        phone = session?.takeIf { it.isActive() }?.phone().orEmpty(),
        onBack = { nav.popBackStack() },
        onClose = onDismiss,
        onOpenPrivacy = { nav.navigate("lead-privacy") },
    )
}

// Signed-out taps keep the payment pending so it can resume right after login.
private fun onPendingPaymentTap(
    subject: String,
    signedIn: Boolean,
    nav: NavHostController,
    session: AuthSession?,
    scope: CoroutineScope,
    container: AppContainer,
    pendingPayment: MutableState<PendingPayment?>,
) {
    val pending = PendingPayment(subject)
    if (signedIn) {
        nav.navigate(pending.route())
    } else {
        if (session != null) {
            // The stored session is no longer active.
            scope.launch {
                // Logout runs in the background; navigation to login does not wait for it.
                container.authRepository.logout()
            }
        }
        // Stored before navigating so LoginEntry can read it once login succeeds.
        pendingPayment.value = pending
        nav.navigate("login")
    }
}

@Composable
private fun AnimatedContentScope.PaymentWebEntry(
    session: AuthSession?,
    container: AppContainer,
    nav: NavHostController,
    selection: State<PracticalSelection>,
    backStackEntry: NavBackStackEntry,
) {
    // A route without a subject is treated as "k1".
    val subject = backStackEntry.arguments?.getString("subject") ?: "k1"
    // The access token is empty when the session is missing or inactive.
    PaymentWebScreen(
        apiBaseUrl = container.config.payBaseUrl,
        h5BaseUrl = container.config.h5BaseUrl,
        accessToken = session?.takeIf { it.isActive() }?.accessToken.orEmpty(),
        subject = subject,
        // Falls back to the field chosen for this subject when the route carries none.
        fieldId = backStackEntry.arguments?.getString("fieldId")
            .orEmpty()
            .let(Uri::decode)
            .ifBlank { selection.value.field(subject)?.id.orEmpty() },
        lessonId = backStackEntry.arguments?.getString("lessonId")
            .orEmpty()
            .let(Uri::decode),
        onBack = { nav.popBackStack() },
        onPaid = { tradeNo -> nav.navigate("payment-status/${Uri.encode(tradeNo)}") },
    )
}

// After login, resumes a pending payment or a saved route in place of the login screen.
@Composable
private fun AnimatedContentScope.LoginEntry(
    container: AppContainer,
    nav: NavHostController,
    onRegister: () -> Unit,
    onForgot: () -> Unit,
    pendingPayment: MutableState<PendingPayment?>,
    postLoginRoute: MutableState<String?>,
    backStackEntry: NavBackStackEntry,
) {
    LoginScreen(
        repository = container.authRepository,
        onBack = {
            pendingPayment.value = null
            postLoginRoute.value = null
            nav.popBackStack()
        },
        onRegister = onRegister,
        onForgot = onForgot,
        onLoggedIn = { hasPractical ->
            val route = postLoginRoute.value
            if (hasPractical) {
                // Practical-field users always land on study progress; the saved route is dropped
                // here, and a pending payment is not consumed.
                postLoginRoute.value = null
                nav.navigate("study-progress") {
                    // Removing login from the back stack keeps Back from returning to the login
                    // screen.
                    popUpTo("login") { inclusive = true }
                }
            } else {
                // A pending payment takes precedence over a saved route when both are set.
                val pending = pendingPayment.value
                if (pending != null) {
                    // Cleared before navigating so the payment is resumed only once.
                    pendingPayment.value = null
                    nav.navigate(pending.route()) {
                        popUpTo("login") { inclusive = true }
                    }
                } else if (route != null) {
                    postLoginRoute.value = null
                    nav.navigate(route) {
                        popUpTo("login") { inclusive = true }
                    }
                } else {
                    // With no pending target, login simply returns to the screen that opened it.
                    nav.popBackStack()
                }
            }
        },
    )
}

@Composable
private fun AnimatedContentScope.StudySelectionEntry(
    repositoryReady: Boolean,
    container: AppContainer,
    nav: NavHostController,
    onRequireLogin: () -> Unit,
    selection: State<PracticalSelection>,
    backStackEntry: NavBackStackEntry,
) {
    if (repositoryReady) {
        // The practical field is hidden only when mode is exactly "not"; a missing mode shows it.
        StudySelectionScreen(
            selection = selection.value,
            showPracticalField = backStackEntry.arguments?.getString("mode") != "not",
            userRepository = container.userRepository,
            practicalSelectionStore = container.practicalSelectionStore,
            onBack = { nav.popBackStack() },
            onConfirmed = {
                nav.navigate("main") {
                    // Clears everything above main and reuses the existing main entry instead of
                    // stacking a second one.
                    popUpTo("main")
                    launchSingleTop = true
                }
            },
        )
    } else {
        // Leaves this destination and asks for a login instead.
        LaunchedEffect(Unit) {
            // Popping first keeps this destination from staying under the login screen.
            nav.popBackStack()
            onRequireLogin()
        }
        LoadingScreen()
    }
}
