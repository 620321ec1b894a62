package cn.elrozo.student.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.elrozo.student.core.di.AppContainer
import cn.elrozo.student.data.session.AuthSession
import cn.elrozo.student.ui.miji.MijiCenterScreen
import cn.elrozo.student.ui.practical.PracticalContentScreen
import cn.elrozo.student.ui.profile.OrderContentWebScreen
import cn.elrozo.student.ui.profile.PersonalizationScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun orderContentWebContent(
    container: AppContainer,
    controller: NavHostController,
    currentOrderState: MutableState<String?>,
    animatedContentScope: AnimatedContentScope,
    destination: NavBackStackEntry
) {
    OrderContentWebScreen(
        orderId = currentOrderState.value.orEmpty(),
        h5BaseUrl = container.config.h5BaseUrl,
        onClose = remember(controller) {
            {
                // The shared order id is cleared before popping; a null id reaches the screen as
                // an empty string.
                currentOrderState.value = null
                controller.popBackStack()
            }
        }
    )
}

@Composable
private fun practicalContent(
    isLoggedIn: Boolean,
    container: AppContainer,
    controller: NavHostController,
    runApiAction: () -> Unit,
    practicalSelection: State<PracticalSelection>,
    pendingLessonId: MutableState<String?>,
    animatedContentScope: AnimatedContentScope,
    destination: NavBackStackEntry
) {
    val encodedLessonId = destination.arguments?.getString("lessonId").orEmpty()
    // The id arrives URI-encoded in the route; a missing argument decodes to an empty string.
    val lessonId = Uri.decode(encodedLessonId)
    if (isLoggedIn) {
        PracticalContentScreen(
            repository = container.practicalRepository,
            purchaseRepository = container.purchaseRepository,
            lessonId = lessonId,
            cityId = practicalSelection.value.cityId,
            driver = practicalSelection.value.driver,
            k2Id = practicalSelection.value.k2Field?.id.orEmpty(),
            h5BaseUrl = container.config.h5BaseUrl,
            onBack = remember(controller) { { controller.popBackStack() } },
            onK2 = remember(controller) { { controller.navigate(PendingPayment("k2").route()) } },
        )
    } else {
        // Keyed on lessonId, so this runs once per lesson: it saves the lesson, leaves this route,
        // then starts the login action while a loading screen shows.
        LaunchedEffect(lessonId) {
            pendingLessonId.value = lessonId
            controller.popBackStack()
            runApiAction()
        }
        LoadingScreen()
    }
}

@Composable
private fun personalizationContent(
    scope: CoroutineScope,
    container: AppContainer,
    controller: NavHostController,
    learningConfig: State<Boolean>,
    animatedContentScope: AnimatedContentScope,
    destination: NavBackStackEntry
) {
    PersonalizationScreen(
        layoutA = learningConfig.value,
        onSave = remember(scope, container) {
            { layoutA: Boolean ->
                scope.launch { applyPersonalization(container, layoutA) }
                // Explicit Unit makes the callback return Unit rather than the launched Job.
                Unit
            }
        },
        onBack = remember(controller) { { controller.popBackStack() } }
    )
}

@Composable
private fun mijiCenterContent(
    container: AppContainer,
    isLoggedIn: Boolean,
    controller: NavHostController,
    runApiAction: () -> Unit,
    session: AuthSession?,
    scope: CoroutineScope,
    pendingPayment: MutableState<PendingPayment?>,
    animatedContentScope: AnimatedContentScope,
    destination: NavBackStackEntry
) {
    // Missing or blank route arguments fall back to "pre" and "small".
    val stage = destination.arguments?.getString("stage").orEmpty().ifBlank { "pre" }
    val driver = destination.arguments?.getString("driver").orEmpty().ifBlank { "small" }
    val launchToken = Uri.decode(destination.arguments?.getString("token").orEmpty())
    MijiCenterScreen(
        repository = container.mijiRepository,
        stage = stage,
        driver = driver,
        launchToken = launchToken,
        isLoggedIn = isLoggedIn,
        onBack = remember(controller) { { controller.popBackStack() } },
        onLogin = runApiAction,
        onKmSubmit = remember(isLoggedIn, controller, session, scope, container) {
            { km: String ->
                //科目编号映射到支付科目，无法识别时按 k1 处理
                val target = when (km.trim().lowercase()) {
                    "2", "1234", "k2" -> "k2"
                    "3", "k3" -> "k3"
                    "4", "k4" -> "k4"
                    else -> "k1"
                }
                val payment = PendingPayment(target)
                // Logged-out users get the payment stored and are sent to login instead of the
                // payment route.
                if (isLoggedIn) {
                    controller.navigate(payment.route())
                } else {
                    // Ending the old session is launched and not awaited, so login opens before it
                    // finishes.
                    if (session != null) scope.launch { endSession(container) }
                    pendingPayment.value = payment
                    controller.navigate("login")
                }
            }
        }
    )
}

private fun parseMijiDeepLink(uri: Uri): MijiDeepLinkTarget? {
    val isHttp = uri.scheme.equals("https", ignoreCase = true) &&
        uri.host.equals("learner.example", ignoreCase = true) &&
        uri.path?.startsWith("/app/miji") == true
    val isApp = uri.scheme.equals("baifenjiakao", ignoreCase = true) &&
        uri.host.equals("miji", ignoreCase = true)
    if (!isHttp && !isApp) return null
    // Stage is lowercased and must be one of pre, k1–k4, else "pre"; the driver value is taken as
    // given, car first, then driver, then "small".
    val stage = uri.getQueryParameter("stage")?.lowercase()?.takeIf { it in setOf("pre", "k1", "k2", "k3", "k4") } ?: "pre"
    val driver = uri.getQueryParameter("car").orEmpty().takeIf { it.isNotBlank() }
        ?: uri.getQueryParameter("driver").orEmpty().takeIf { it.isNotBlank() }
        ?: "small"
    //有 did 时拼成 token，否则使用 code
    val did = uri.getQueryParameter("did").orEmpty().trim()
    // With a did the token is built from the link, e.g. did=42, stage=k2, car=small gives
    // "#MJ:d=42&s=k2&c=small#"; otherwise the trimmed code is used, which is empty if absent.
    return MijiDeepLinkTarget(
        stage = stage,
        driver = driver,
        launchToken = if (did.isNotBlank()) {
            "#MJ:d=$did&s=$stage&c=$driver#"
        } else {
            uri.getQueryParameter("code").orEmpty().trim()
        }
    )
}
