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
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.data.session.AuthSession
import cn.elrozo.student.ui.profile.ClaimCenterWebScreen
import cn.elrozo.student.ui.profile.UserOrderScreen
import cn.elrozo.student.ui.profile.UserProfileScreen
import cn.elrozo.student.ui.profile.UserSettingsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun UserSettingsDestination(
    container: AppContainer,
    isLoggedIn: Boolean,
    navController: NavHostController,
    onLogoutConfirm: () -> Unit,
    onDeleteConfirm: () -> Unit,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    UserSettingsScreen(
        repository = container.authRepository,
        isLoggedIn = isLoggedIn,
        onBack = { navController.popBackStack() },
        onPersonalization = { navController.navigate("personalization") },
        onLogoutConfirm = onLogoutConfirm,
        onDeleteConfirm = onDeleteConfirm,
        onSdkDisclosure = { navController.navigate("sdk-disclosure") },
        onAboutUs = { navController.navigate("about") },
        onLoginClick = {
            navController.navigate("main") {
                // popUpTo("main") is non-inclusive, so every screen above main is cleared and main
                // itself stays.
                popUpTo("main")
                // Stops a second copy of main being pushed when main is already on top.
                launchSingleTop = true
            }
        },
    )
}

@Composable
private fun UserProfileDestination(
    session: AuthSession?,
    container: AppContainer,
    navController: NavHostController,
    onLoginRequired: () -> Unit,
    selectionState: State<PracticalSelection>,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    if (session == null || !session.isActive()) {
        // No active session: leave this screen and ask for a login.
        LaunchedEffect(Unit) {
            onLoginRequired()
            navController.popBackStack()
        }
        // The placeholder shows until the effect pops this entry. The early return means the real
        // screen is never composed without login.
        LoadingScreen()
        return
    }
    // Reading the state here makes the screen recompose whenever the selection changes.
    val selection = selectionState.value
    UserProfileScreen(
        session = session,
        lightVirtualCityId = selection.cityId,
        lightVirtualCityName = selection.cityName,
        repository = container.userRepository,
        schoolRepository = container.schoolRepository,
        sessionStore = container.sessionStore,
        selectionStore = container.practicalSelectionStore,
        onBack = { navController.popBackStack() },
    )
}

@Composable
private fun UserOrderDestination(
    isLoggedIn: Boolean,
    container: AppContainer,
    navController: NavHostController,
    scope: CoroutineScope,
    selectionState: State<PracticalSelection>,
    onLoginRequired: () -> Unit,
    errorMessageState: MutableState<String?>,
    contentUrlState: MutableState<String?>,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    if (!isLoggedIn) {
        // Not logged in: leave this screen and ask for a login.
        LaunchedEffect(Unit) {
            onLoginRequired()
            navController.popBackStack()
        }
        LoadingScreen()
        return
    }


    UserOrderScreen(
        repository = container.userRepository,
        onBack = { navController.popBackStack() },
        onOrderClick = { order ->
            when (order.subjectCode) {
                "1", "4", "14" -> scope.launch {
                    // This runs in the caller's scope, outside composition. A failure is reported
                    // through errorMessageState, not by the click handler.
                    orderCourse(
                        order = order,
                        container = container,
                        selectionState = selectionState,
                        navController = navController,
                        errorMessageState = errorMessageState,
                    )
                }

                "2" -> if (order.contentUrl.isBlank()) {
                    errorMessageState.value = "订单内容地址为空"
                } else {
                    // The URL must be stored before navigating so the order-content destination
                    // can read it from shared state.
                    contentUrlState.value = order.contentUrl
                    navController.navigate("order-content")
                }

                "3" -> if (order.typeId == "5") {
                    // Fall back to the selected subject-3 field when the order has none.
                    val fieldId = order.fieldId.ifBlank {
                        // Both ids can be blank. In that case the user is sent to "light-landing"
                        // rather than to a field route with an empty segment.
                        selectionState.value.k3Field?.id.orEmpty()
                    }
                    if (fieldId.isBlank()) {
                        navController.navigate("light-landing")
                    } else {
                        // Uri.encode keeps a slash or other reserved character in the id from
                        // splitting the route into extra segments.
                        navController.navigate("light-virtual/${Uri.encode(fieldId)}")
                    }
                } else if (order.lessonId.isBlank() || order.fieldId.isBlank()) {
                    errorMessageState.value = "订单课程信息不完整"
                } else {
                    navController.navigate(
                        "practical-lesson/${Uri.encode(order.lessonId)}/${Uri.encode(order.fieldId)}",
                    )
                }

                else -> errorMessageState.value = "暂不支持该订单类型"
            }
        },
    )
}

@Composable
private fun ClaimCenterDestination(
    isLoggedIn: Boolean,
    container: AppContainer,
    session: AuthSession?,
    navController: NavHostController,
    onLoginRequired: () -> Unit,
    selectionState: State<PracticalSelection>,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    if (!isLoggedIn) {
        // Not logged in: leave this screen and ask for a login.
        LaunchedEffect(Unit) {
            onLoginRequired()
            navController.popBackStack()
        }
        LoadingScreen()
        return
    }


    val selection = selectionState.value
    ClaimCenterWebScreen(
        h5BaseUrl = container.config.h5BaseUrl,
        accessToken = session?.takeIf { it.isActive() }?.accessToken.orEmpty(),
        driverId = selection.driver,
        subjectId = selection.studySubject,
        onBack = { navController.popBackStack() },
    )
}
