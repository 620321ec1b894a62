/*
 * Builds the app's whole UI. The root composable waits for the stored privacy consent and shows
 * the privacy gate until it is accepted. After that it hosts one NavHost of string routes. Screens
 * get no navigation controller: they get callbacks that build route strings here, encoding
 * free-text ids with Uri.encode and decoding them when the destination reads its arguments.
 * Remembered holders in StudentNavigation (a pending payment, a route to resume after login, an
 * order's content address, two dialog texts) link destinations and must be set before the
 * navigation that reads them. Gated destinations pop themselves and push login, whose handler
 * resumes a pending payment or a saved route; main-shell paths and miji deep links are mapped onto
 * routes by navigateByPath and parseMijiDeepLink.
 */
package cn.elrozo.student.ui

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import cn.elrozo.student.R
import cn.elrozo.student.core.di.AppContainer
import cn.elrozo.student.data.practical.PracticalCatalogKind
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.data.session.AuthSession
import cn.elrozo.student.data.session.memberId
import cn.elrozo.student.data.session.phone
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.PracticeMode
import cn.elrozo.student.external.openApplicationMarket
import cn.elrozo.student.ui.answer.AnswerPracticeScreen
import cn.elrozo.student.ui.answer.ExamScreen
import cn.elrozo.student.ui.answer.HistoryScreen
import cn.elrozo.student.ui.answer.RareBookScreen
import cn.elrozo.student.ui.answer.RealExamIntroScreen
import cn.elrozo.student.ui.answer.ScoreRankScreen
import cn.elrozo.student.ui.answer.SkillsScreen
import cn.elrozo.student.ui.answer.Vip500Screen
import cn.elrozo.student.ui.auth.LoginScreen
import cn.elrozo.student.ui.auth.StudyProgressScreen
import cn.elrozo.student.ui.booking.BookingCoachScreen
import cn.elrozo.student.ui.booking.BookingListScreen
import cn.elrozo.student.ui.booking.BookingScheduleScreen
import cn.elrozo.student.ui.knowledge.WishWebScreen
import cn.elrozo.student.ui.legal.LegalDocument
import cn.elrozo.student.ui.legal.LegalDocumentScreen
import cn.elrozo.student.ui.light.LightCustomUploadScreen
import cn.elrozo.student.ui.light.LightGroupScreen
import cn.elrozo.student.ui.light.LightUploadTab
import cn.elrozo.student.ui.light.LightVirtualLandingScreen
import cn.elrozo.student.ui.light.VirtualDrivingScreen
import cn.elrozo.student.ui.main.KnowledgeNewsScreen
import cn.elrozo.student.ui.main.MainShell
import cn.elrozo.student.ui.miji.MijiCenterScreen
import cn.elrozo.student.ui.payment.PaymentStatusScreen
import cn.elrozo.student.ui.payment.PaymentWebScreen
import cn.elrozo.student.ui.practical.PracticalArticleScreen
import cn.elrozo.student.ui.practical.PracticalCatalogScreen
import cn.elrozo.student.ui.practical.PracticalContentScreen
import cn.elrozo.student.ui.practical.PracticalLessonDetailScreen
import cn.elrozo.student.ui.practical.PracticalLessonsScreen
import cn.elrozo.student.ui.practical.PracticalWebMode
import cn.elrozo.student.ui.practical.PracticalWebScreen
import cn.elrozo.student.ui.privacy.PrivacyGate
import cn.elrozo.student.ui.profile.AboutScreen
import cn.elrozo.student.ui.profile.ClaimAgreementScreen
import cn.elrozo.student.ui.profile.ClaimCenterWebScreen
import cn.elrozo.student.ui.profile.ClaimScreen
import cn.elrozo.student.ui.profile.OrderContentWebScreen
import cn.elrozo.student.ui.profile.PersonalizationScreen
import cn.elrozo.student.ui.profile.SdkDisclosureScreen
import cn.elrozo.student.ui.profile.StudySelectionScreen
import cn.elrozo.student.ui.profile.UserMessageDetailScreen
import cn.elrozo.student.ui.profile.UserMessageScreen
import cn.elrozo.student.ui.profile.UserOrderScreen
import cn.elrozo.student.ui.profile.UserProfileScreen
import cn.elrozo.student.ui.profile.UserSettingsScreen
import cn.elrozo.student.ui.school.CoachHomeWebScreen
import cn.elrozo.student.ui.school.CoachRankScreen
import cn.elrozo.student.ui.school.SchoolCityScreen
import cn.elrozo.student.ui.school.SchoolDetailScreen
import cn.elrozo.student.ui.school.SchoolLeadScreen
import cn.elrozo.student.ui.school.SchoolMapScreen
import cn.elrozo.student.ui.school.SchoolRankScreen
import cn.elrozo.student.ui.school.schoolLeadKind
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.ui.update.AppUpdateGate
import cn.elrozo.student.ui.update.AppUpdateViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

// Root screen: shows a loading state until privacy consent is known, then either the
// privacy gate or the main navigation, with an optional legal document drawn on top.
@Composable
fun StudentApp(container: AppContainer, deepLink: Uri? = null, onNavigateBack: () -> Unit = {}, onExit: () -> Unit) {
    // StudentTheme wraps everything, so the loading logo, the gate, the navigation and the legal
    // overlay share one theme.
    StudentTheme {
        // Null means consent has not been read yet. Every stored value is taken, so accepting
        // replaces the gate; the read restarts only if the store instance changes.
        val accepted = produceState<Boolean?>(null, container.privacyConsentStore) { container.privacyConsentStore.accepted.collectLatest { value = it } }
        // Null until the session is read, so navigation can first receive null before a stored
        // session arrives; every later value (login, logout, a cleared token) follows.
        val session = produceState<AuthSession?>(null, container.sessionStore) { container.sessionStore.session.collectLatest { value = it } }
        // This scope belongs to StudentApp, not to the gate, so the consent write started by the
        // accept callback keeps running after the gate is removed when the new value arrives.
        val scope = rememberCoroutineScope()
        // The legal document open over the UI, with null meaning none. It uses plain remember, so
        // an open document is not restored when the activity is recreated.
        var document by remember { mutableStateOf<LegalDocument?>(null) }
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The branch is chosen again each time the stored consent emits, so accepting
                // swaps the gate for the navigation without any navigation call.
                when (accepted.value) {
                    null -> LoadingScreen()
                    // The gate is left out while a document is open, so only the document shows;
                    // closing it sets the state back to null and the gate returns. The callbacks
                    // are positional: accept, privacy policy, agreement, SDK list, exit.
                    false -> if (document == null) PrivacyGate(
                        { scope.launch { container.privacyConsentStore.accept() } },
                        { document = LegalDocument.Privacy },
                        { document = LegalDocument.Agreement },
                        { document = LegalDocument.Sdk },
                        onExit,
                    )
                    // Navigation is composed only while consent is true. If the stored value later
                    // turns false, this branch leaves the composition and the controller and its
                    // back stack are discarded with it.
                    true -> StudentNavigation(
                        container = container,
                        session = session.value,
                        pendingDeepLinkUri = deepLink,
                        onDeepLinkConsumed = onNavigateBack,
                        // The session is collected above, so a login or logout reaches navigation
                        // through it.
                        onLogin = {},
                        onLogout = {},
                        onPolicy = { document = LegalDocument.Privacy },
                        onAgreement = { document = LegalDocument.Agreement },
                        onExit = onExit,
                    )
                }
                // This is composed after the when inside the Box, so it is drawn above the gate or
                // the navigation. In the true branch the navigation stays composed underneath and
                // keeps its back stack while a document is read.
                document?.let { LegalDocumentScreen(it, container.config.h5BaseUrl) { document = null } }
            }
        }
    }
}

@Composable
private fun StudentNavigation(
    container: AppContainer,
    session: AuthSession?,
    pendingDeepLinkUri: Uri?,
    onDeepLinkConsumed: () -> Unit,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
    onPolicy: () -> Unit,
    onAgreement: () -> Unit,
    onExit: () -> Unit,
) {
    // The context is handed to the main shell's route handler, which needs it to open the app
    // market.
    val appContext = LocalContext.current
    // The key makes every call here return the same instance from the current ViewModelStoreOwner,
    // so update checks and downloads survive recomposition. AppUpdateGate, at the end of this
    // function, renders it.
    val appUpdateViewModel: AppUpdateViewModel =
        viewModel(
            key = "app-update",
            factory =
                AppUpdateViewModel.factory(
                    container.appUpdateRepository,
                    container.appUpdateDownloader,
                    container.appUpdateInstaller,
                    "1.6.30",
                ),
        )
    // There is one controller for the whole graph, and every callback below captures it.
    val navController = rememberNavController()
    // This scope is owned by this composition, not by any destination. Work launched in it (field
    // selection, personalization writes, session clearing, loading study orders) keeps running
    // after the page that started it is popped.
    val scope = rememberCoroutineScope()
    // The flag is recomputed on every recomposition, and isActive compares against the current
    // clock. An expiry that passes while nothing recomposes is noticed only at the next
    // recomposition; route lambdas below capture the flag by value.
    val isLoggedIn = session != null && session.isActive()
    // It starts from a default PracticalSelection until the store emits. Destinations that receive
    // the State read .value when they compose, so they see the newest selection at that moment.
    val practicalSelectionState =
        produceState(
            initialValue = PracticalSelection(),
            key1 = container.practicalSelectionStore,
        ) { container.practicalSelectionStore.selection.collectLatest { value = it } }
    val practicalSelection by practicalSelectionState
    // This is treated as enabled until the stored preference arrives; only the personalization
    // page reads it.
    val personalizedRecommendationsState =
        produceState(
            initialValue = true,
            key1 = container.privacyConsentStore,
        ) {
            container.privacyConsentStore.personalizedRecommendations.collectLatest { value = it }
        }
    // Text for the unsupported dialog at the bottom. The main shell's route handler writes unknown
    // or incomplete page paths into it, and also ready-made messages such as an empty school or
    // coach id.
    val unsupportedTargetState = remember { mutableStateOf<String?>(null) }
    var unsupportedTarget by unsupportedTargetState
    val operationErrorState = remember { mutableStateOf<String?>(null) }
    var operationError by operationErrorState
    // Holds a full route to open after login. The answer, miji-center and practical-content pages set it,
    // and the login route reads and clears it.
    val pendingAuthRouteState = remember { mutableStateOf<String?>(null) }
    var pendingAuthRoute by pendingAuthRouteState
    // A payment asked for while logged out; the login route resumes it before a stored route.
    val pendingPayment = remember { mutableStateOf<PendingPayment?>(null) }
    // Set by practical-content when it asks for login, which then turns it into the route above.
    val pendingContentLessonId = remember { mutableStateOf<String?>(null) }
    // The order's content address is passed to order-content through this state rather than the
    // route. If the state is lost, that page gets an empty address.
    val selectedOrderIdState = remember { mutableStateOf<String?>(null) }
    // A hint flag for the main shell. In this file it is only ever set to true: by a miji deep
    // link, by the setter handed to MainShell, and by the "native/miji" path.
    val pendingMijiSessionState = remember { mutableStateOf(false) }
    var pendingMijiSession by pendingMijiSessionState

    // Sends the user to the login page; screens that need an account call this.
    val requestLogin: () -> Unit = {
        navController.navigate("login") { launchSingleTop = true }
    }
    // A subject's VIP payment; logged out, the login first, which then continues to the payment.
    val openVip: (String) -> Unit = { subject ->
        if (isLoggedIn) {
            // When logged in, this goes straight to the subject's payment page; for example,
            // subject "k4" gives "payment/k4".
            navController.navigate("payment/$subject")
        } else {
            // When logged out, the route is stored before login is pushed. LoginEntry opens it
            // after a successful login, but a true login result or a pending payment is handled
            // first.
            pendingAuthRoute = "payment/$subject"
            // Unlike requestLogin, this navigate call does not set launchSingleTop.
            navController.navigate("login")
        }
    }

    // This runs again only when a different link value arrives, not on recomposition. Links that
    // are not miji links parse to null: nothing is navigated and onDeepLinkConsumed is not called.
    LaunchedEffect(pendingDeepLinkUri) {
        val uri = pendingDeepLinkUri ?: return@LaunchedEffect
        val target = parseMijiDeepLink(uri)
        if (target != null) {
            // The flag is raised before navigating, so the main shell already has it when it
            // composes again under the miji page.
            pendingMijiSession = true
            // The token is Uri.encode'd because it sits in a query parameter, where an "&" or "="
            // would split it. The driver is encoded too so it stays one path segment; the stage
            // is one of a fixed set and is already path-safe.
            navController.navigate("miji-center/${target.stage}/${Uri.encode(target.driver)}?token=${Uri.encode(target.token)}")
            // This is called only after the navigate call, so the caller's handling runs once the
            // miji route is queued.
            onDeepLinkConsumed()
        }
    }

    // The start destination is "main". Going forward, the new page slides in from the right over
    // 240 ms while the old page drifts a quarter of its width left and fades in 180 ms. Going back
    // mirrors this: the revealed page returns from a quarter width to the left. On a
    // 1080-pixel-wide page that quarter offset is 270 pixels.
    NavHost(
        navController = navController,
        startDestination = "main",
        enterTransition = {
            slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(240)) +
                fadeIn(tween(240))
        },
        exitTransition = {
            slideOutOfContainer(
                AnimatedContentTransitionScope.SlideDirection.Left,
                tween(240),
                targetOffset = { it / 4 },
            ) + fadeOut(tween(180))
        },
        popEnterTransition = {
            slideIntoContainer(
                AnimatedContentTransitionScope.SlideDirection.Right,
                tween(240),
                initialOffset = { it / 4 },
            ) + fadeIn(tween(180))
        },
        popExitTransition = {
            slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(240)) +
                fadeOut(tween(240))
        },
    ) {
        // Every other route sits above this entry. Payment-status "done", sign-out in settings and
        // study-selection completion return here with popUpTo("main") and launchSingleTop.
        composable("main") {
            // Login requests from the shell go through openLogin, which drops any pending payment
            // first. The dialog holders, the hint flag and the pending payment are passed as
            // holders, so the shell's route handler can write them.
            MainRoute(
                container = container,
                session = session,
                sessionIsActive = isLoggedIn,
                controller = navController,
                onOpenLogin = { openLogin(session, scope, navController, pendingPayment, container) },
                practicalSelection = practicalSelectionState,
                scope = scope,
                context = appContext,
                onPolicy = onPolicy,
                onAgreement = onAgreement,
                onExit = onExit,
                hintShown = pendingMijiSessionState,
                message = operationErrorState,
                routeState = unsupportedTargetState,
                pendingPayment = pendingPayment,
            )
        }
        // Article ids are encoded into one path segment, so an id containing '/' or spaces still
        // matches the article route, which decodes it.
        composable("knowledge-news") {
            KnowledgeNewsScreen(
                repository = container.knowledgeRepository,
                cdnBaseUrl = container.config.cdnBaseUrl,
                mediaBaseUrl = container.config.mediaBaseUrl,
                onBack = { navController.popBackStack() },
                onArticle = { articleId ->
                    navController.navigate("practical-article/${Uri.encode(articleId)}")
                },
            )
        }
        composable("knowledge-wish") {
            // This is the pattern for logged-out users on gated routes: an effect that runs once
            // pops this page and then pushes login. The guarded page is gone before login appears,
            // so back from login returns to the page underneath. LoadingScreen fills the frame
            // until the pop takes effect.
            if (!isLoggedIn) {
                LaunchedEffect(Unit) {
                    navController.popBackStack()
                    requestLogin()
                }
                LoadingScreen()
            } else {
                // This branch is reached only when logged in, so the session is non-null here and
                // its token is passed as is.
                WishWebScreen(
                    h5BaseUrl = container.config.h5BaseUrl,
                    accessToken = session?.accessToken.orEmpty(),
                    onBack = { navController.popBackStack() },
                )
            }
        }
        // The catalog route is registered through a helper; its callbacks open articles and the
        // login page.
        practicalCatalogEntry(container, isLoggedIn, navController, requestLogin)
        // Callers encode the article id with Uri.encode, and the id is decoded here before it is
        // loaded.
        composable(
            "practical-article/{articleId}",
            arguments = listOf(navArgument("articleId") { type = NavType.StringType }),
        ) { backStackEntry ->
            PracticalArticleScreen(
                repository = container.practicalRepository,
                articleId = Uri.decode(backStackEntry.arguments?.getString("articleId").orEmpty()),
                mediaBaseUrl = container.config.mediaBaseUrl,
                cdnBaseUrl = container.config.cdnBaseUrl,
                onBack = { navController.popBackStack() },
            )
        }
        // The practical web page takes its field from the subject-3 selection when it composes.
        practicalWebEntry(container, session, navController, practicalSelectionState)
        // Field changes made on the lessons page are written through the navigation-level scope.
        practicalLessonEntry(container, navController, scope, practicalSelectionState)
        // fieldId is an optional query argument that defaults to empty. A bare "light-group" route
        // also matches, and the screen then gets an empty field id.
        composable(
            "light-group?fieldId={fieldId}",
            arguments = listOf(navArgument("fieldId") { type = NavType.StringType; defaultValue = "" }),
        ) { backStackEntry ->
            LightGroupScreen(
                repository = container.lightRepository,
                mediaBaseUrl = container.config.mediaBaseUrl,
                cdnBaseUrl = container.config.cdnBaseUrl,
                initialFieldId = Uri.decode(backStackEntry.arguments?.getString("fieldId").orEmpty()),
                selection = practicalSelection,
                onBack = { navController.popBackStack() },
                onOpenCustomUpload = { fieldId, fieldName, provinceId, cityId ->
                    navController.navigate("light-custom-upload?fieldId=${Uri.encode(fieldId)}&fieldName=${Uri.encode(fieldName)}&provinceId=${Uri.encode(provinceId)}&cityId=${Uri.encode(cityId)}&tab=upload")
                },
                onOpenMyVideos = { fieldId, fieldName, provinceId, cityId ->
                    if (isLoggedIn) {
                        // Only the "mine" tab needs an account; the upload tab opens without one.
                        navController.navigate("light-custom-upload?fieldId=${Uri.encode(fieldId)}&fieldName=${Uri.encode(fieldName)}&provinceId=${Uri.encode(provinceId)}&cityId=${Uri.encode(cityId)}&tab=mine")
                    } else {
                        requestLogin()
                    }
                },
                onLogin = requestLogin,
                isLoggedIn = isLoggedIn,
            )
        }
        // All five values are optional query arguments that default to empty, except tab, which
        // defaults to "upload". Callers may therefore list them in any order.
        composable(
            "light-custom-upload?provinceId={provinceId}&cityId={cityId}&fieldId={fieldId}&fieldName={fieldName}&tab={tab}",
            arguments =
                listOf(
                    navArgument("provinceId") { type = NavType.StringType; defaultValue = "" },
                    navArgument("cityId") { type = NavType.StringType; defaultValue = "" },
                    navArgument("fieldId") { type = NavType.StringType; defaultValue = "" },
                    navArgument("fieldName") { type = NavType.StringType; defaultValue = "" },
                    navArgument("tab") { type = NavType.StringType; defaultValue = "upload" },
                ),
        ) { backStackEntry ->
            val provinceId = Uri.decode(backStackEntry.arguments?.getString("provinceId").orEmpty())
            val cityId = Uri.decode(backStackEntry.arguments?.getString("cityId").orEmpty())
            val fieldId = Uri.decode(backStackEntry.arguments?.getString("fieldId").orEmpty())
            val fieldName = Uri.decode(backStackEntry.arguments?.getString("fieldName").orEmpty())
            // Only the exact text "mine" opens the Mine tab; an empty, missing or other value
            // opens Upload.
            val tab =
                if (backStackEntry.arguments?.getString("tab") == "mine") {
                    LightUploadTab.Mine
                } else {
                    LightUploadTab.Upload
                }
            LightCustomUploadScreen(
                repository = container.lightRepository,
                provinceId = provinceId,
                cityId = cityId,
                fieldId = fieldId,
                fieldName = fieldName,
                initialTab = tab,
                onBack = { navController.popBackStack() },
                onUploaded = { readyFieldId, readyFieldName, readyProvinceId, readyCityId ->
                    val returnToField = navController.previousBackStackEntry?.destination?.route?.startsWith("light-group") == true
                    if (returnToField) {
                        // When the previous page is a light-group page, the result goes back
                        // through that entry's savedStateHandle under "light_uploaded_field". It
                        // is the four values joined by '|', for example "f1|Field A|p1|c1". This
                        // page then pops so the group page can read it; the reader must split in
                        // the same order.
                        navController.previousBackStackEntry
                            ?.savedStateHandle
                            ?.set("light_uploaded_field", "$readyFieldId|$readyFieldName|$readyProvinceId|$readyCityId")
                        navController.popBackStack()
                    } else {
                        // Otherwise this page is popped and a group page for the uploaded field is
                        // pushed in its place, so back does not return to the uploader.
                        navController.popBackStack()
                        navController.navigate("light-group?fieldId=${Uri.encode(readyFieldId)}")
                    }
                },
            )
        }
        // The landing page's pay callback ignores its first argument and always opens a subject-3
        // payment for the given field; for example, field "f9" gives "payment/k3?fieldId=f9".
        // Alert actions open the uploader on its upload tab.
        composable(
            "light-landing?fieldId={fieldId}",
            arguments = listOf(navArgument("fieldId") { type = NavType.StringType; defaultValue = "" }),
        ) { backStackEntry ->
            LightVirtualLandingScreen(
                repository = container.lightRepository,
                selectionStore = container.practicalSelectionStore,
                initialFieldId = Uri.decode(backStackEntry.arguments?.getString("fieldId").orEmpty()),
                onBack = { navController.popBackStack() },
                onStart3D = { fieldId -> navController.navigate("light-virtual/${Uri.encode(fieldId)}") },
                onOpenFreePractice = { fieldId ->
                    navController.navigate("light-group?fieldId=${Uri.encode(fieldId)}")
                },
                onPay = { _, fieldId ->
                    navController.navigate(PendingPayment(subject = "k3", fieldId = fieldId).route())
                },
                onRequireLogin = requestLogin,
                loggedIn = isLoggedIn,
                onAlertAction = { provinceId, cityId, fieldId, fieldName ->
                    navController.navigate("light-custom-upload?fieldId=${Uri.encode(fieldId)}&fieldName=${Uri.encode(fieldName)}&provinceId=${Uri.encode(provinceId)}&cityId=${Uri.encode(cityId)}&tab=upload")
                },
            )
        }
        composable(
            "light-virtual/{fieldId}",
            arguments = listOf(navArgument("fieldId") { type = NavType.StringType }),
        ) { backStackEntry ->
            val fieldId = Uri.decode(backStackEntry.arguments?.getString("fieldId").orEmpty())
            // forwardStart receives the login flag. When a purchase is needed, the virtual page is
            // popped before the landing page for the same field is pushed, so back from the
            // landing page skips the locked screen.
            VirtualDrivingScreen(
                repository = container.lightRepository,
                cdnBaseUrl = container.config.cdnBaseUrl,
                fieldId = fieldId,
                forwardStart = isLoggedIn,
                onBack = { navController.popBackStack() },
                onRequirePurchase = {
                    navController.popBackStack()
                    navController.navigate("light-landing?fieldId=${Uri.encode(fieldId)}")
                },
            )
        }
        composable(
            "practical-lesson/{lessonId}/{fieldId}",
            arguments =
                listOf(
                    navArgument("lessonId") { type = NavType.StringType },
                    navArgument("fieldId") { type = NavType.StringType },
                ),
        ) { backStackEntry ->
            val fieldId = Uri.decode(backStackEntry.arguments?.getString("fieldId").orEmpty())
            // The light callback ignores its own argument and uses the route's field id. A
            // non-blank field opens the virtual page directly; a blank one opens the landing page,
            // whose fieldId then defaults to empty.
            PracticalLessonDetailScreen(
                repository = container.practicalRepository,
                lessonId = Uri.decode(backStackEntry.arguments?.getString("lessonId").orEmpty()),
                fieldId = fieldId,
                mediaBaseUrl = container.config.mediaBaseUrl,
                fallbackMediaBaseUrl = container.config.cdnBaseUrl,
                onBack = { navController.popBackStack() },
                onLight = { _ ->
                    if (fieldId.isNotBlank()) {
                        navController.navigate("light-virtual/${Uri.encode(fieldId)}")
                    } else {
                        navController.navigate("light-landing")
                    }
                },
            )
        }
        composable(
            "answer/{subject}/{driver}/{mode}",
            arguments =
                listOf(
                    navArgument("subject") { type = NavType.StringType },
                    navArgument("driver") { type = NavType.StringType },
                    navArgument("mode") { type = NavType.StringType },
                ),
        ) { backStackEntry ->
            val subject = backStackEntry.arguments?.getString("subject") ?: "k1"
            // Missing path arguments fall back to subject k1 and driver c, and
            // PracticeMode.fromWire converts the mode text. The same defaults repeat on every
            // theory route below.
            val driver = backStackEntry.arguments?.getString("driver") ?: "c"
            val mode = PracticeMode.fromWire(backStackEntry.arguments?.getString("mode"))
            // Payment requests from practice open the skills page for the same subject and driver.
            // VIP requests go through openVip and may pass through login first.
            AnswerPracticeScreen(
                repository = container.theoryRepository,
                key = PracticeKey(subject = subject, driver = driver, mode = mode),
                onBack = { navController.popBackStack() },
                purchaseRepository = container.purchaseRepository,
                isLoggedIn = isLoggedIn,
                onOpenPayment = { navController.navigate("skills/$subject/$driver") },
                onOpenVip = { openVip(subject) },
            )
        }
        // The mode query defaults to the Error mode's wire value, so "history/k1/c" with no query
        // opens the error list.
        composable(
            "history/{subject}/{driver}?mode={mode}",
            arguments =
                listOf(
                    navArgument("subject") { type = NavType.StringType },
                    navArgument("driver") { type = NavType.StringType },
                    navArgument("mode") { type = NavType.StringType; defaultValue = PracticeMode.Error.wireValue },
                ),
        ) { backStackEntry ->
            val subject = backStackEntry.arguments?.getString("subject") ?: "k1"
            val driver = backStackEntry.arguments?.getString("driver") ?: "c"
            val historyReviewMode = PracticeMode.fromWire(backStackEntry.arguments?.getString("mode"))
            // Only the error and favorite lists are offered here; any other mode, such as "order",
            // falls back to Error.
            val initialMode =
                if (historyReviewMode == PracticeMode.Error || historyReviewMode == PracticeMode.Favorite) {
                    historyReviewMode
                } else {
                    PracticeMode.Error
                }
            // Starting practice from history opens the answer route built from the chosen mode's
            // wire value.
            HistoryScreen(
                repository = container.theoryRepository,
                practiceKey = PracticeKey(subject = subject, driver = driver),
                mode = initialMode,
                onBack = { navController.popBackStack() },
                onStartPractice = { nextMode ->
                    navController.navigate("answer/$subject/$driver/${nextMode.wireValue}")
                },
            )
        }
        composable(
            "exam-intro/{subject}/{driver}",
            arguments =
                listOf(
                    navArgument("subject") { type = NavType.StringType },
                    navArgument("driver") { type = NavType.StringType },
                ),
        ) { backStackEntry ->
            val subject = backStackEntry.arguments?.getString("subject") ?: "k1"
            val driver = backStackEntry.arguments?.getString("driver") ?: "c"
            // The start callback picks the "voice" or "normal" exam route. launchSingleTop stops a
            // second tap from stacking another exam on top of one that is already showing.
            cn.elrozo.student.ui.answer.ExamIntroScreen(
                repository = container.theoryRepository,
                practiceKey = PracticeKey(subject = subject, driver = driver, mode = PracticeMode.Exam),
                isLoggedIn = isLoggedIn,
                userJson = session?.userJson,
                onBack = { navController.popBackStack() },
                onStart = { voice ->
                    val target =
                        if (voice) {
                            "exam/$subject/$driver/voice"
                        } else {
                            "exam/$subject/$driver/normal"
                        }
                    navController.navigate(target) { launchSingleTop = true }
                },
            )
        }
        // This shares the subject/driver argument list with the other theory routes through
        // theoryRouteArguments.
        composable("real-exam-intro/{subject}/{driver}", arguments = theoryRouteArguments()) { backStackEntry ->
            val subject = backStackEntry.arguments?.getString("subject") ?: "k1"
            val driver = backStackEntry.arguments?.getString("driver") ?: "c"
            // Buying opens the subject's payment page with no login check in this callback;
            // starting opens the normal exam, never the voice one.
            RealExamIntroScreen(
                purchaseRepository = container.purchaseRepository,
                subject = subject,
                isVip = isLoggedIn,
                onBack = { navController.popBackStack() },
                onLogin = requestLogin,
                onBuy = { navController.navigate("payment/$subject") },
                onStart = {
                    navController.navigate("exam/$subject/$driver/normal") { launchSingleTop = true }
                },
            )
        }
        // Challenging from the rank page goes to the exam intro for the same subject and driver.
        composable("score-rank/{subject}/{driver}", arguments = theoryRouteArguments()) { backStackEntry ->
            val subject = backStackEntry.arguments?.getString("subject") ?: "k1"
            val driver = backStackEntry.arguments?.getString("driver") ?: "c"
            ScoreRankScreen(
                repository = container.theoryRepository,
                practiceKey = PracticeKey(subject = subject, driver = driver),
                cdnBaseUrl = container.config.cdnBaseUrl,
                mediaBaseUrl = container.config.mediaBaseUrl,
                onBack = { navController.popBackStack() },
                onChallenge = { navController.navigate("exam-intro/$subject/$driver") },
            )
        }
        // The page gets the selection store and sends no result back through navigation.
        composable("school-city") {
            SchoolCityScreen(
                repository = container.schoolRepository,
                selectionStore = container.practicalSelectionStore,
                onBack = { navController.popBackStack() },
            )
        }
        // City selection pushes the shared school-city route, and a school opens its detail page
        // by encoded id.
        composable("school-rank") {
            SchoolRankScreen(
                repository = container.schoolRepository,
                selectionStore = container.practicalSelectionStore,
                locationProvider = container.schoolLocationProvider,
                cdnBaseUrl = container.config.cdnBaseUrl,
                mediaBaseUrl = container.config.mediaBaseUrl,
                onBack = { navController.popBackStack() },
                onSelectCity = { navController.navigate("school-city") },
                onSchool = { schoolId -> navController.navigate("school-detail/${Uri.encode(schoolId)}") },
            )
        }
        composable("coach-rank") {
            // Coach pages need a login, while the help action opens the "find" lead form without
            // one.
            CoachRankScreen(
                repository = container.schoolRepository,
                selectionStore = container.practicalSelectionStore,
                locationProvider = container.schoolLocationProvider,
                cdnBaseUrl = container.config.cdnBaseUrl,
                mediaBaseUrl = container.config.mediaBaseUrl,
                onBack = { navController.popBackStack() },
                onSelectCity = { navController.navigate("school-city") },
                onHelp = { navController.navigate("school-lead/find") },
                onCoach = { coachId ->
                    if (isLoggedIn) {
                        navController.navigate("coach-home/${Uri.encode(coachId)}")
                    } else {
                        requestLogin()
                    }
                },
            )
        }
        // hasPractical is true when either a subject-2 or a subject-3 field is chosen in the
        // current selection.
        composable(
            "school-lead/{kind}",
            arguments = listOf(navArgument("kind") { type = NavType.StringType }),
        ) { backStackEntry ->
            SchoolLeadEntry(
                container = container,
                hasPractical = practicalSelection.k2Field != null || practicalSelection.k3Field != null,
                session = session,
                nav = navController,
                onDismiss = { navController.popBackStack() },
                backStackEntry = backStackEntry,
            )
        }
        // The privacy document runs as its own route here, not as StudentApp's overlay, so back
        // returns to the lead form.
        composable("lead-privacy") {
            LegalDocumentScreen(
                document = LegalDocument.Privacy,
                baseUrl = container.config.h5BaseUrl,
                onBack = { navController.popBackStack() },
            )
        }
        composable("school-map") {
            SchoolMapScreen(
                repository = container.schoolRepository,
                selectionStore = container.practicalSelectionStore,
                locationProvider = container.schoolLocationProvider,
                cdnBaseUrl = container.config.cdnBaseUrl,
                mediaBaseUrl = container.config.mediaBaseUrl,
                onBack = { navController.popBackStack() },
                onOpenCitySelect = { navController.navigate("school-city") },
                onOpenSchool = { schoolId -> navController.navigate("school-detail/${Uri.encode(schoolId)}") },
                onOpenScoreFind = { navController.navigate("school-lead/find") },
            )
        }
        composable(
            "school-detail/{schoolId}",
            arguments = listOf(navArgument("schoolId") { type = NavType.StringType }),
        ) { backStackEntry ->
            SchoolDetailScreen(
                repository = container.schoolRepository,
                schoolId = Uri.decode(backStackEntry.arguments?.getString("schoolId").orEmpty()),
                cdnBaseUrl = container.config.cdnBaseUrl,
                mediaBaseUrl = container.config.mediaBaseUrl,
                onBack = { navController.popBackStack() },
            )
        }
        // The token is passed only from an active session; the device id is taken from any stored
        // session.
        composable(
            "coach-home/{coachId}",
            arguments = listOf(navArgument("coachId") { type = NavType.StringType }),
        ) { backStackEntry ->
            CoachHomeWebScreen(
                h5BaseUrl = container.config.h5BaseUrl,
                accessToken = session?.takeIf { it.isActive() }?.accessToken.orEmpty(),
                deviceId = session?.deviceId.orEmpty(),
                coachId = Uri.decode(backStackEntry.arguments?.getString("coachId").orEmpty()),
                onBack = { navController.popBackStack() },
            )
        }
        composable(
            "exam/{subject}/{driver}/{voice}",
            arguments =
                listOf(
                    navArgument("subject") { type = NavType.StringType },
                    navArgument("driver") { type = NavType.StringType },
                    navArgument("voice") { type = NavType.StringType },
                ),
        ) { backStackEntry ->
            val subject = backStackEntry.arguments?.getString("subject") ?: "k1"
            val driver = backStackEntry.arguments?.getString("driver") ?: "c"
            // Only the literal "voice" turns voice on; "normal" or any other value turns it off.
            // Finishing hands over to openVip for the subject.
            val voice = backStackEntry.arguments?.getString("voice") == "voice"
            ExamScreen(
                repository = container.theoryRepository,
                practiceKey = PracticeKey(subject = subject, driver = driver, mode = PracticeMode.Exam),
                withVoice = voice,
                onExit = { navController.popBackStack() },
                purchaseRepository = container.purchaseRepository,
                freeOnly = isLoggedIn,
                onFinished = { openVip(subject) },
            )
        }
        composable("skills/{subject}/{driver}", arguments = theoryRouteArguments()) { backStackEntry ->
            val subject = backStackEntry.arguments?.getString("subject") ?: "k1"
            val driver = backStackEntry.arguments?.getString("driver") ?: "c"
            // Practice opens a category route whose type is passed as a number segment and whose
            // category id is encoded.
            SkillsScreen(
                theoryRepository = container.theoryRepository,
                purchaseRepository = container.purchaseRepository,
                practiceKey = PracticeKey(subject = subject, driver = driver),
                cdnBaseUrl = container.config.cdnBaseUrl,
                backupCdnBaseUrl = container.config.mediaBaseUrl,
                vipOnly = isLoggedIn,
                onBack = { navController.popBackStack() },
                onLogin = requestLogin,
                onBuy = { navController.navigate("payment/$subject") },
                onPractice = { categoryType, categoryId ->
                    navController.navigate(
                        "category-answer/$subject/$driver/$categoryType/${Uri.encode(categoryId)}",
                    )
                },
            )
        }
        composable("vip500/{subject}/{driver}", arguments = theoryRouteArguments()) { backStackEntry ->
            val subject = backStackEntry.arguments?.getString("subject") ?: "k1"
            val driver = backStackEntry.arguments?.getString("driver") ?: "c"
            Vip500Screen(
                theoryRepository = container.theoryRepository,
                purchaseRepository = container.purchaseRepository,
                practiceKey = PracticeKey(subject = subject, driver = driver),
                loggedIn = isLoggedIn,
                onBack = { navController.popBackStack() },
                onLogin = requestLogin,
                onBuy = { navController.navigate("payment/$subject") },
                onPractice = { categoryType, categoryId ->
                    navController.navigate(
                        "category-answer/$subject/$driver/$categoryType/${Uri.encode(categoryId)}",
                    )
                },
            )
        }
        // Rare-book practice always uses category type 10 in the category route.
        composable("rare-book/{subject}/{driver}", arguments = theoryRouteArguments()) { backStackEntry ->
            val subject = backStackEntry.arguments?.getString("subject") ?: "k1"
            val driver = backStackEntry.arguments?.getString("driver") ?: "c"
            RareBookScreen(
                purchaseRepository = container.purchaseRepository,
                subject = subject,
                driver = driver,
                loggedIn = isLoggedIn,
                onBack = { navController.popBackStack() },
                onLogin = requestLogin,
                onBuy = { navController.navigate("payment/$subject") },
                onPractice = { categoryId ->
                    navController.navigate(
                        "category-answer/$subject/$driver/10/${Uri.encode(categoryId)}",
                    )
                },
            )
        }
        // type is read as an Int and becomes the key's apiTypeOverride under Category mode; the
        // category id is decoded first.
        composable(
            "category-answer/{subject}/{driver}/{type}/{categoryId}",
            arguments =
                theoryRouteArguments() +
                    listOf(
                        navArgument("type") { type = NavType.IntType },
                        navArgument("categoryId") { type = NavType.StringType },
                    ),
        ) { backStackEntry ->
            val subject = backStackEntry.arguments?.getString("subject") ?: "k1"
            val driver = backStackEntry.arguments?.getString("driver") ?: "c"
            val categoryId = Uri.decode(backStackEntry.arguments?.getString("categoryId").orEmpty())
            val categoryType = backStackEntry.arguments?.getInt("type") ?: 3
            AnswerPracticeScreen(
                repository = container.theoryRepository,
                key =
                    PracticeKey(
                        subject = subject,
                        driver = driver,
                        categoryId = categoryId,
                        mode = PracticeMode.Category,
                        apiTypeOverride = categoryType,
                    ),
                onBack = { navController.popBackStack() },
            )
        }
        // The subject is in the path, while lesson and field ids are optional query arguments that
        // default to empty. This is the shape PendingPayment.route builds.
        composable(
            "payment/{subject}?lessonId={lessonId}&fieldId={fieldId}",
            arguments =
                listOf(
                    navArgument("subject") { type = NavType.StringType },
                    navArgument("lessonId") { type = NavType.StringType; defaultValue = "" },
                    navArgument("fieldId") { type = NavType.StringType; defaultValue = "" },
                ),
        ) { backStackEntry ->
            PaymentWebEntry(
                session = session,
                container = container,
                nav = navController,
                selection = practicalSelectionState,
                backStackEntry = backStackEntry,
            )
        }
        // "Done" returns to main: popUpTo("main") removes the payment pages above it, and
        // launchSingleTop reuses the existing main entry instead of pushing a second one.
        composable(
            "payment-status/{tradeNumber}",
            arguments = listOf(navArgument("tradeNumber") { type = NavType.StringType }),
        ) { backStackEntry ->
            PaymentStatusScreen(
                repository = container.paymentRepository,
                tradeNumber = Uri.decode(backStackEntry.arguments?.getString("tradeNumber").orEmpty()),
                onDone = {
                    navController.navigate("main") {
                        popUpTo("main")
                        launchSingleTop = true
                    }
                },
            )
        }
        // LoginEntry reads and clears the pending payment and the saved route held here.
        composable("login") { backStackEntry ->
            LoginEntry(
                container = container,
                nav = navController,
                onPolicy = onPolicy,
                onAgreement = onAgreement,
                pendingPayment = pendingPayment,
                postLoginRoute = pendingAuthRouteState,
                backStackEntry = backStackEntry,
            )
        }
        // The selection callback maps its boolean to the "already" or "not" mode of the
        // study-selection route.
        composable("study-progress") {
            StudyProgressScreen(
                locationProvider = container.schoolLocationProvider,
                onBack = {
                    navController.navigate("main") {
                        popUpTo("main")
                    }
                },
                onSelect = { hasSelection ->
                    navController.navigate("study-selection/${if (hasSelection) "already" else "not"}")
                },
            )
        }
        composable(
            "study-selection/{mode}",
            arguments = listOf(navArgument("mode") { type = NavType.StringType }),
        ) { backStackEntry ->
            StudySelectionEntry(
                repositoryReady = isLoggedIn,
                container = container,
                nav = navController,
                onRequireLogin = requestLogin,
                selection = practicalSelectionState,
                backStackEntry = backStackEntry,
            )
        }
        // Settings is reachable when logged out; only the account security part depends on the
        // login flag.
        composable("settings") { backStackEntry ->
            UserSettingsDestination(
                container = container,
                isLoggedIn = isLoggedIn,
                navController = navController,
                onPolicy = onPolicy,
                onAgreement = onAgreement,
                animatedVisibilityScope = this,
                backStackEntry = backStackEntry,
            )
        }
        composable("user-profile") { backStackEntry ->
            UserProfileDestination(
                session = session,
                container = container,
                navController = navController,
                onLoginRequired = requestLogin,
                selectionState = practicalSelectionState,
                animatedVisibilityScope = this,
                backStackEntry = backStackEntry,
            )
        }
        // The orders page passes an order's content address to order-content through
        // selectedOrderIdState, not through the route.
        composable("orders") { backStackEntry ->
            UserOrderDestination(
                isLoggedIn = isLoggedIn,
                container = container,
                navController = navController,
                scope = scope,
                selectionState = practicalSelectionState,
                onLoginRequired = requestLogin,
                errorMessageState = operationErrorState,
                contentUrlState = selectedOrderIdState,
                animatedVisibilityScope = this,
                backStackEntry = backStackEntry,
            )
        }
        // This uses the same logged-out gate as knowledge-wish. The claim, claim-agreement,
        // bookings, booking-coaches, booking-schedule and message routes below repeat it.
        composable("messages") {
            if (!isLoggedIn) {
                LaunchedEffect(Unit) {
                    navController.popBackStack()
                    requestLogin()
                }
                LoadingScreen()
            } else {
                UserMessageScreen(
                    repository = container.userRepository,
                    readStore = container.messageReadStore,
                    onBack = { navController.popBackStack() },
                    onOpenMessage = { messageId ->
                        navController.navigate("message/${Uri.encode(messageId)}")
                    },
                )
            }
        }
        composable("claim") {
            if (!isLoggedIn) {
                LaunchedEffect(Unit) {
                    navController.popBackStack()
                    requestLogin()
                }
                LoadingScreen()
            } else {
                ClaimScreen(
                    repository = container.userRepository,
                    onBack = { navController.popBackStack() },
                    onOpenAgreement = { navController.navigate("claim-agreement") },
                )
            }
        }
        composable("claim-agreement") {
            if (!isLoggedIn) {
                LaunchedEffect(Unit) {
                    navController.popBackStack()
                    requestLogin()
                }
                LoadingScreen()
            } else {
                ClaimAgreementScreen(
                    h5BaseUrl = container.config.h5BaseUrl,
                    onBack = { navController.popBackStack() },
                )
            }
        }
        composable("bookings") {
            if (!isLoggedIn) {
                LaunchedEffect(Unit) {
                    navController.popBackStack()
                    requestLogin()
                }
                LoadingScreen()
            } else {
                BookingListScreen(
                    repository = container.bookingRepository,
                    onBack = { navController.popBackStack() },
                    onChooseCoach = { navController.navigate("booking-coaches") },
                )
            }
        }
        composable("booking-coaches") {
            if (!isLoggedIn) {
                LaunchedEffect(Unit) {
                    navController.popBackStack()
                    requestLogin()
                }
                LoadingScreen()
            } else {
                BookingCoachScreen(
                    repository = container.bookingRepository,
                    onBack = { navController.popBackStack() },
                    onOpenSchedule = { coachId -> navController.navigate("booking-schedule/${Uri.encode(coachId)}") },
                    onBooked = {
                        // The coach page goes first, however it was entered; an inclusive popUpTo
                        // then removes an existing bookings entry before the fresh list is pushed.
                        // Back from the new list then skips the coach picker and the old list.
                        navController.popBackStack("booking-coaches", inclusive = true)
                        navController.navigate("bookings") {
                            popUpTo("bookings") { inclusive = true }
                        }
                    },
                )
            }
        }
        composable(
            "booking-schedule/{coachId}",
            arguments = listOf(navArgument("coachId") { type = NavType.StringType }),
        ) { backStackEntry ->
            if (!isLoggedIn) {
                LaunchedEffect(Unit) {
                    navController.popBackStack()
                    requestLogin()
                }
                LoadingScreen()
            } else {
                BookingScheduleScreen(
                    repository = container.bookingRepository,
                    coachId = backStackEntry.arguments?.getString("coachId").orEmpty(),
                    onBack = { navController.popBackStack() },
                )
            }
        }
        composable(
            "message/{messageId}",
            arguments = listOf(navArgument("messageId") { type = NavType.StringType }),
        ) { backStackEntry ->
            if (!isLoggedIn) {
                LaunchedEffect(Unit) {
                    navController.popBackStack()
                    requestLogin()
                }
                LoadingScreen()
            } else {
                UserMessageDetailScreen(
                    repository = container.userRepository,
                    messageId = backStackEntry.arguments?.getString("messageId").orEmpty(),
                    onBack = { navController.popBackStack() },
                )
            }
        }
        // This reads the content address from the holder that the orders page sets just before
        // navigating here.
        composable("order-content") { backStackEntry ->
            orderContentWebContent(
                container = container,
                controller = navController,
                currentOrderState = selectedOrderIdState,
                animatedContentScope = this,
                destination = backStackEntry,
            )
        }
        // When logged out, practicalContent stores the lesson id in pendingContentLessonId before
        // calling runApiAction. The route saved here therefore already carries it: lesson "L 1"
        // gives "practical-content/L%201", and login then returns to that lesson.
        composable(
            "practical-content/{lessonId}",
            arguments = listOf(navArgument("lessonId") { type = NavType.StringType }),
        ) { backStackEntry ->
            practicalContent(
                isLoggedIn = isLoggedIn,
                container = container,
                controller = navController,
                runApiAction = {
                    pendingAuthRoute = "practical-content/" + Uri.encode(pendingContentLessonId.value.orEmpty())
                    requestLogin()
                },
                practicalSelection = practicalSelectionState,
                pendingLessonId = pendingContentLessonId,
                animatedContentScope = this,
                destination = backStackEntry,
            )
        }
        composable("personalization") { backStackEntry ->
            personalizationContent(
                scope = scope,
                container = container,
                controller = navController,
                personalizedRecommendations = personalizedRecommendationsState,
                animatedContentScope = this,
                destination = backStackEntry,
            )
        }
        composable("sdk-disclosure") {
            SdkDisclosureScreen(onBack = { navController.popBackStack() })
        }
        composable("about") { AboutScreen(onBack = { navController.popBackStack() }) }
        // The token is an optional query argument that defaults to empty, so
        // "miji-center/pre/small" also matches.
        composable(
            "miji-center/{stage}/{driver}?token={token}",
            arguments =
                listOf(
                    navArgument("stage") { type = NavType.StringType },
                    navArgument("driver") { type = NavType.StringType },
                    navArgument("token") { type = NavType.StringType; defaultValue = "" },
                ),
        ) { backStackEntry ->
            val stage = backStackEntry.arguments?.getString("stage").orEmpty()
            val driver = backStackEntry.arguments?.getString("driver").orEmpty()
            // On a login request the current route is rebuilt from this entry's own arguments,
            // with driver and token encoded again. It is stored so that login returns to the same
            // stage, driver and token.
            mijiCenterContent(
                container = container,
                isLoggedIn = isLoggedIn,
                controller = navController,
                runApiAction = {
                    pendingAuthRoute = "miji-center/$stage/${Uri.encode(driver)}?token=${Uri.encode(backStackEntry.arguments?.getString("token").orEmpty())}"
                    requestLogin()
                },
                session = session,
                scope = scope,
                pendingPayment = pendingPayment,
                animatedContentScope = this,
                destination = backStackEntry,
            )
        }
    }

    // The dialog shows while the holder has text; both dismissing and confirming clear it.
    if (unsupportedTarget != null) {
        // The text is either a raw page path from the shell's route handler or a ready-made
        // message, such as "empty school id". Only the path form is swapped for generic text.
        val featureLabel = unsupportedTarget.orEmpty()
        AlertDialog(
            onDismissRequest = { unsupportedTarget = null },
            confirmButton = {
                Button(onClick = { unsupportedTarget = null }) {
                    studentAppConfirmLabel()
                }
            },
            title = { studentAppUnsupportedTitle() },
            text = {
                Text(
                    text =
                        // Internal page paths are not shown to the user.
                        if (featureLabel.startsWith("pages/") || featureLabel.startsWith("native/")) {
                            "该功能当前不可用"
                        } else {
                            featureLabel
                        },
                )
            },
        )
    }

    // This shows the text written by the orders page, the shell's lesson callback or the app
    // market branch; both buttons clear it.
    if (operationError != null) {
        val message = operationError.orEmpty()
        AlertDialog(
            onDismissRequest = { operationError = null },
            confirmButton = {
                Button(onClick = { operationError = null }) {
                    studentAppErrorLabel()
                }
            },
            title = { studentAppErrorTitle() },
            text = { Text(message) },
        )
    }

    // It is placed after the NavHost, so whatever it draws in the parent Box sits above the
    // navigation content.
    AppUpdateGate(appUpdateViewModel)
}

// Drops any pending payment, clears an expired session in the background and shows the login screen.
private fun openLogin(
    session: AuthSession?,
    scope: CoroutineScope,
    controller: NavHostController,
    pendingPayment: MutableState<PendingPayment?>,
    container: AppContainer,
) {
    // This is cleared first so this login does not resume a payment left over from an earlier
    // logged-out attempt; LoginEntry checks this holder before a saved route.
    pendingPayment.value = null
    // A stored session that is no longer active is cleared in the background. With no session, or
    // with an active one, nothing is cleared.
    if (session != null && !session.isActive()) {
        scope.launch {
            clearSessionOnOpenLogin(container)
        }
    }
    // Unlike requestLogin, this navigate call does not set launchSingleTop.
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
    practicalSelection: State<PracticalSelection>,
    scope: CoroutineScope,
    context: Context,
    onPolicy: () -> Unit,
    onAgreement: () -> Unit,
    onExit: () -> Unit,
    hintShown: MutableState<Boolean>,
    message: MutableState<String?>,
    routeState: MutableState<String?>,
    pendingPayment: MutableState<PendingPayment?>,
) {
    // MainShell's arguments are positional, so their order must match its parameters. The hint
    // setter is remembered without keys because the holder it writes is itself remembered
    // upstream. The route lambda is rebuilt whenever a keyed value changes, which keeps the
    // captured login flag and session current. The holders passed unkeyed are remembered in
    // StudentNavigation and keep their identity.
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
            practicalSelection,
            session,
            scope,
            container,
            context,
            onPolicy,
            onAgreement,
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
                    onPolicy,
                    onAgreement,
                    routeState,
                    hintShown,
                    practicalSelection,
                    container,
                    pendingPayment,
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
    message: MutableState<String?>,
    lessonId: String,
) {
    // A blank id goes to the holder passed as message, which MainRoute fills with the error-dialog
    // state. Otherwise the id is encoded: "a/b" becomes "practical-content/a%2Fb".
    if (lessonId.isBlank()) {
        message.value = "科二课程标识为空"
    } else {
        controller.navigate("practical-content/" + Uri.encode(lessonId))
    }
}

// The main shell hands every entry's path here: it opens the path's route, the login first where
// the route is gated, and the unsupported or error dialog otherwise.
private fun handleMainShellRoute(
    controller: NavHostController,
    loggedIn: Boolean,
    onNeedLogin: () -> Unit,
    animatedScope: AnimatedContentScope?,
    session: AuthSession?,
    scope: CoroutineScope,
    context: Context,
    onPolicy: () -> Unit,
    onAgreement: () -> Unit,
    unsupported: MutableState<String?>,
    practicalLoading: MutableState<Boolean>,
    practicalSelection: State<PracticalSelection>,
    container: AppContainer,
    pendingPayment: MutableState<PendingPayment?>,
    error: MutableState<String?>,
    path: String,
) = navigateByPath(
    controller, loggedIn, onNeedLogin, animatedScope, session, scope, context, onPolicy, onAgreement,
    unsupported, practicalLoading, practicalSelection, container, pendingPayment, error, path,
)

// Maps a mini-program page path (with optional query) to the matching native destination.
private fun navigateByPath(
    controller: NavHostController,
    loggedIn: Boolean,
    onNeedLogin: () -> Unit,
    animatedScope: AnimatedContentScope?,
    session: AuthSession?,
    scope: CoroutineScope,
    context: Context,
    onPolicy: () -> Unit,
    onAgreement: () -> Unit,
    message: MutableState<String?>,
    practicalLoading: MutableState<Boolean>,
    practicalSelection: State<PracticalSelection>,
    container: AppContainer,
    pendingPayment: MutableState<PendingPayment?>,
    marketError: MutableState<String?>,
    path: String,
) {
    // The parameter called message here receives the unsupported-dialog holder, and marketError
    // receives the error-dialog holder. The path splits at its first '?':
    // "pages/answer/index?subject=k4&driver=b" gives the name "pages/answer/index" and
    // {subject=k4, driver=b}, which leads to "answer/k4/b/order".
    val name = path.substringBefore('?')
    val query = path.routeQuery()
    // Only k1 and k4 are accepted as theory subjects; any other or missing value becomes k1, so
    // subject=k2 gives k1.
    fun subject() = query["subject"]?.takeIf { it == "k1" || it == "k4" } ?: "k1"
    // Only these driver letters pass; others, or a missing value, become c. Both helpers read the
    // query map each time they are called.
    fun driver() = query["driver"]?.takeIf { it in setOf("a", "b", "c", "e") } ?: "c"
    // Each branch navigates, asks for login through onNeedLogin (openLogin, which drops a pending
    // payment), or writes text into the unsupported holder. The "native/activation" and
    // "pages/user/gift" branches do nothing when already logged in.
    when (name) {
        "pages/index/submitQus" -> if (loggedIn) controller.navigate("claim") else onNeedLogin()
        "pages/index/k3Lesson" -> {
            // This needs a login and both ids. Logged in but missing an id puts the whole path in
            // the unsupported dialog, where its "pages/" prefix shows as generic text.
            val lessonId = query["id"].orEmpty()
            val fieldId = query["field_id"].orEmpty()
            if (loggedIn && lessonId.isNotBlank() && fieldId.isNotBlank()) {
                controller.navigate("practical-lesson/${Uri.encode(lessonId)}/${Uri.encode(fieldId)}")
            } else if (!loggedIn) onNeedLogin() else message.value = path
        }
        "pages/index/share" -> controller.navigate(
            "practical-catalog/${query["km"]?.takeIf{it=="k2"||it=="k3"}?:"k2"}/${PracticalCatalogKind.fromWire(query["type"]).wireValue}",
        )
        in setOf(
            "pages/news/index", "pages/news/details",
            "pages/webview/articleDetail", "pages/index/carVideo",
        ) -> {
            // Four article-like paths share one route keyed by id; a missing or blank id reports
            // the path as unsupported.
            query["id"]?.takeIf{it.isNotBlank()}?.let{controller.navigate("practical-article/${Uri.encode(it)}")}
                ?: run { message.value = path }
        }
        "pages/coachDetail/index" -> query["id"]?.takeIf{it.isNotBlank()}?.let{controller.navigate("school-detail/${Uri.encode(it)}")} ?: run { message.value = "驾校编号为空" }
        "pages/user/userInfo" -> if (loggedIn) controller.navigate("user-profile") else onNeedLogin()
        "pages/seekCoach/index","pages/seekCoach/free","pages/seekCoach/studyDemand","pages/seekCoach/studyMap","pages/rank/examRank" -> controller.navigate(
            when (name) {
                "pages/seekCoach/index" -> "school-lead/find"
                "pages/seekCoach/free" -> "school-lead/free"
                "pages/seekCoach/studyDemand" -> "school-lead/demand"
                "pages/seekCoach/studyMap" -> "school-map"
                else -> "school-rank"
            },
        )
        "pages/class/index","pages/class/coach" -> if (loggedIn) controller.navigate(
            if(name=="pages/class/index")"bookings"else"booking-coaches",
        ) else onNeedLogin()
        "pages/class/bookDetail" -> {
            // The login check comes before the id check, so a logged-out user is sent to login
            // even when the id is missing.
            val coachId=query["id"].orEmpty()
            if(!loggedIn) onNeedLogin() else if(coachId.isBlank()) message.value="教练编号为空" else controller.navigate("booking-schedule/${Uri.encode(coachId)}")
        }
        in setOf(
            "pages/pay14/webpay", "pages/pay14/paystatus",
        ) -> if (name == "pages/pay14/webpay") {
            // The subject comes from km, limited to k1–k4 with k1 as the default, and the lesson
            // and field ids are optional. For example, km=k3&field_id=f2 gives
            // "payment/k3?fieldId=f2".
            val request = PendingPayment(
                query["km"]?.takeIf { it in setOf("k1", "k2", "k3", "k4") } ?: "k1",
                query["lesson_id"].orEmpty(),
                query["field_id"].orEmpty(),
            )
            if (loggedIn) {
                controller.navigate(request.route())
            } else {
                // An expired session is cleared in the background; with no session there is
                // nothing to clear.
                if (session != null) scope.launch{clearSessionFromNavigation(container)}
                // The payment is stored before login is pushed so LoginEntry can resume it.
                // Calling onNeedLogin here would go through openLogin, which clears this holder,
                // so login is pushed directly.
                pendingPayment.value = request
                controller.navigate("login")
            }
        } else {
            // A missing or blank trade number reports the path as unsupported instead of opening
            // the status page.
            query["out_trade_no"]?.takeIf{it.isNotBlank()}?.let{controller.navigate("payment-status/${Uri.encode(it)}")} ?: run { message.value = path }
        }
        "pages/lesson/list" -> if (!loggedIn) onNeedLogin() else if (practicalSelection.value.k3Field == null) message.value = "请先在科目三选择考场" else controller.navigate("practical-lessons")
        "pages/light/index" -> {
            // A field from the query wins; otherwise the chosen subject-3 field is used, which may
            // also be empty.
            val field = query["field_id"].orEmpty().ifBlank { practicalSelection.value.k3Field?.id.orEmpty() }
            // Virtual mode is picked by mode=virtual or by the fixed name value. direct=1 with a
            // login and a field skips the landing page, so field_id=f1&mode=virtual&direct=1 opens
            // "light-virtual/f1". Otherwise the landing or group page gets the field, which may be
            // empty.
            if (query["mode"]=="virtual"||query["name"]=="模拟") {
                if (query["direct"]=="1"&&loggedIn&&field.isNotBlank()) controller.navigate("light-virtual/${Uri.encode(field)}") else controller.navigate("light-landing?fieldId=${Uri.encode(field)}")
            } else controller.navigate("light-group?fieldId=${Uri.encode(field)}")
        }
        "pages/user/orderlist" -> if (loggedIn) controller.navigate("orders") else onNeedLogin()
        "pages/webview/coachWebview" -> if(!loggedIn) onNeedLogin() else if(practicalSelection.value.k3Field==null) message.value="请先在科目三选择考场" else controller.navigate("practical-web/${PracticalWebMode.Coach.wireValue}")
        "pages/webview/noticeDetail" -> {
            val messageId=query["id"].orEmpty()
            if(!loggedIn) onNeedLogin() else if(messageId.isBlank()) message.value="消息编号为空" else controller.navigate("message/${Uri.encode(messageId)}")
        }
        "pages/webview/lipeiweb" -> if(loggedIn) controller.navigate("claim-agreement") else onNeedLogin()
        "pages/answer/index","pages/answer/skills","pages/answer/rareBook","pages/answer/vip500" -> {
            // Four answer paths share the subject and driver filters; the answer page always
            // starts in the "order" mode.
            val subject=subject(); val driver=driver()
            controller.navigate(
                when(name){
                    "pages/answer/index" -> "answer/$subject/$driver/order"
                    "pages/answer/skills" -> "skills/$subject/$driver"
                    "pages/answer/rareBook" -> "rare-book/$subject/$driver"
                    else -> "vip500/$subject/$driver"
                },
            )
        }
        "pages/answer/history" -> controller.navigate("history/${subject()}/${driver()}?mode=${query["mode"]?.takeIf{it=="favorite"}?:"error"}")
        "pages/answer/imitate" -> controller.navigate("exam-intro/${subject()}/${driver()}")
        "pages/realyExam/index","pages/realyExam/examPage" -> if(loggedIn) controller.navigate("real-exam-intro/${subject()}/${driver()}") else onNeedLogin()
        "native/activation" -> if(!loggedIn) onNeedLogin()
        "pages/rank/coachRank" -> controller.navigate("coach-rank")
        "pages/rank/boardRank" -> {
            val subject=subject(); val driver=driver()
            if(!loggedIn) onNeedLogin() else controller.navigate("score-rank/$subject/$driver")
        }
        "pages/user/gift" -> if(!loggedIn) onNeedLogin()
        in setOf(
            "pages/user/launch", "pages/user/message",
        ) -> if(loggedIn) controller.navigate(
            when(name){
                "pages/user/launch" -> "study-progress"
                else -> "messages"
            },
        ) else onNeedLogin()
        "pages/user/select" -> if(loggedIn) controller.navigate("study-selection/${query["mode"]?.takeIf{it=="not"||it=="already"}?:"already"}") else onNeedLogin()
        "pages/user/login" -> onNeedLogin()
        "pages/user/setting", "pages/system/index" -> controller.navigate("settings")
        "pages/user/privacy" -> controller.navigate("personalization")
        "pages/user/sdk" ->{
            controller.navigate("sdk-disclosure")
        }
        "pages/user/about" -> controller.navigate("about")
        "market://details" -> openApplicationMarket(context).onFailure{marketError.value="未找到可打开应用详情的应用市场"}
        "native/miji" -> {
            // This sets the main shell's hint flag (the holder named practicalLoading here) before
            // navigating. Stage is limited to a fixed set with pre as the default, and other
            // drivers fall back to the selection's driver. The token is encoded so its '&' and '='
            // stay inside the query value.
            practicalLoading.value=true
            val stage=query["stage"]?.takeIf{it in setOf("pre","k1","k2","k3","k4")}?:"pre"
            val driver=query["driver"]?.takeIf{it in setOf("a","b","c","e","small","truck","moto")}?:practicalSelection.value.driver
            controller.navigate("miji-center/$stage/$driver?token=${Uri.encode(query["token"].orEmpty())}")
        }
        "native/school-city" -> controller.navigate("school-city")
        "native/school-binding" -> if(loggedIn) controller.navigate("user-profile") else onNeedLogin()
        "pages/user/policy" -> onPolicy()
        "pages/user/agreement" -> onAgreement()
        else -> message.value = path
    }
}

/**
 * No argument list is declared, so both segments are read as strings;
 * PracticalCatalogKind.fromWire converts the kind text.
 */
private fun NavGraphBuilder.practicalCatalogEntry(
    container: AppContainer,
    isLoggedIn: Boolean,
    controller: NavHostController,
    onLogin: () -> Unit,
) = composable(
    route = "practical-catalog/{subject}/{kind}",
) { entry ->
    // Only "k2" and "k3" are accepted; anything else falls back to "k2".
    val subject = entry.arguments?.getString("subject")?.takeIf { it == "k2" || it == "k3" } ?: "k2"
    val kind = PracticalCatalogKind.fromWire(entry.arguments?.getString("kind"))
    PracticalCatalogScreen(
        practicalRepository = container.practicalRepository,
        purchaseRepository = container.purchaseRepository,
        subject = subject,
        kind = kind,
        mediaBaseUrl = container.config.mediaBaseUrl,
        isLoggedIn = isLoggedIn,
        onBack = { controller.popBackStack() },
        onLogin = onLogin,
        onOpenArticle = { articleId ->
            controller.navigate("practical-article/${Uri.encode(articleId)}")
        },
    )
}

private fun NavGraphBuilder.practicalWebEntry(
    container: AppContainer,
    session: AuthSession?,
    controller: NavHostController,
    selection: State<PracticalSelection>,
) = composable(
    route = "practical-web/{mode}",
) { entry ->
    val mode = PracticalWebMode.fromWire(entry.arguments?.getString("mode"))
    // The field id is the subject-3 field from the selection at composition time, or empty when
    // none is chosen.
    PracticalWebScreen(
        h5BaseUrl = container.config.h5BaseUrl,
        // The token is only passed on while the session is still active.
        accessToken = session?.takeIf { it.isActive() }?.accessToken.orEmpty(),
        deviceId = session?.deviceId.orEmpty(),
        fieldId = selection.value.k3Field?.id.orEmpty(),
        mode = mode,
        onBack = { controller.popBackStack() },
    )
}

/**
 * The city and the initial field come from the selection at composition time. Buying opens a
 * subject-3 payment carrying both ids, such as "payment/k3?lessonId=L1&fieldId=F1".
 */
private fun NavGraphBuilder.practicalLessonEntry(
    container: AppContainer,
    controller: NavHostController,
    scope: CoroutineScope,
    selection: State<PracticalSelection>,
) = composable("practical-lessons") { _ ->
    PracticalLessonsScreen(
        practicalRepository = container.practicalRepository,
        purchaseRepository = container.purchaseRepository,
        cityId = selection.value.cityId,
        initialFieldId = selection.value.k3Field?.id.orEmpty(),
        mediaBaseUrl = container.config.mediaBaseUrl,
        onBack = { controller.popBackStack() },
        onFieldSelected = { field -> scope.launch { PracticalFieldSelection(container, field)() } },
        onLesson = { lessonId, fieldId ->
            controller.navigate("practical-lesson/${Uri.encode(lessonId)}/${Uri.encode(fieldId)}")
        },
        onBuy = { lessonId, fieldId ->
            controller.navigate(PendingPayment(subject = "k3", lessonId = lessonId, fieldId = fieldId).route())
        },
    )
}

private fun NavGraphBuilder.lightGroupEntry(
    container: AppContainer,
    lightFlag: Boolean,
    controller: NavHostController,
    onDismiss: () -> Unit,
    selection: State<PracticalSelection>,
) = composable(
    route = "light-group/{fieldId}",
) { entry ->
    val requestedFieldId = entry.arguments?.getString("fieldId").orEmpty().let(Uri::decode)
    val fieldId = requestedFieldId.ifBlank { selection.value.k3Field?.id.orEmpty() }
    LightGroupScreen(
        repository = container.lightRepository,
        mediaBaseUrl = container.config.mediaBaseUrl,
        cdnBaseUrl = container.config.cdnBaseUrl,
        initialFieldId = fieldId,
        selection = selection.value,
        onBack = { controller.popBackStack() },
        onOpenCustomUpload = { provinceFieldId, fieldName, provinceId, cityId ->
            controller.navigate(
                "light-custom-upload?provinceId=${Uri.encode(provinceId)}&cityId=${Uri.encode(cityId)}&fieldId=${Uri.encode(provinceFieldId)}&fieldName=${Uri.encode(fieldName)}&tab=upload",
            )
        },
        onOpenMyVideos = { provinceFieldId, fieldName, provinceId, cityId ->
            controller.navigate(
                "light-custom-upload?provinceId=${Uri.encode(provinceId)}&cityId=${Uri.encode(cityId)}&fieldId=${Uri.encode(provinceFieldId)}&fieldName=${Uri.encode(fieldName)}&tab=mine",
            )
        },
        onLogin = onDismiss,
        isLoggedIn = lightFlag,
    )
}

/**
 * Account security is offered only when logged in. When the session is cleared, navigation returns
 * to the existing main entry and removes everything above it.
 */
@Composable
private fun UserSettingsDestination(
    container: AppContainer,
    isLoggedIn: Boolean,
    navController: NavHostController,
    onPolicy: () -> Unit,
    onAgreement: () -> Unit,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    UserSettingsScreen(
        repository = container.authRepository,
        showAccountSecurity = isLoggedIn,
        onBack = { navController.popBackStack() },
        onPersonalization = { navController.navigate("personalization") },
        onPolicy = onPolicy,
        onAgreement = onAgreement,
        onSdkDisclosure = { navController.navigate("sdk-disclosure") },
        onAbout = { navController.navigate("about") },
        onSessionCleared = {
            navController.navigate("main") {
                popUpTo("main")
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
    // This checks the session itself rather than the login flag. It returns early after starting
    // the pop-then-login effect, so UserProfileScreen only composes with a non-null, active
    // session.
    if (session == null || !session.isActive()) {
        // No active session: leave this screen and ask for a login.
        LaunchedEffect(Unit) {
            navController.popBackStack()
            onLoginRequired()
        }
        LoadingScreen()
        return
    }
    val selection = selectionState.value
    UserProfileScreen(
        session = session,
        fallbackCityId = selection.cityId,
        fallbackCityName = selection.cityName,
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
            navController.popBackStack()
            onLoginRequired()
        }
        LoadingScreen()
        return
    }


    // Orders are handled by subjectCode. "1", "4" and "14" are loaded by loadStudyOrder in the
    // navigation-level scope, which also receives the error holder. "2" opens the order's content
    // address, "3" opens a light or lesson page, and any other code shows an error message.
    UserOrderScreen(
        repository = container.userRepository,
        onBack = { navController.popBackStack() },
        onOrderClick = { order ->
            when (order.subjectCode) {
                "1", "4", "14" -> scope.launch {
                    loadStudyOrder(
                        order = order,
                        container = container,
                        practicalSelection = selectionState,
                        navController = navController,
                        unavailableRoute = errorMessageState,
                    )
                }

                "2" -> if (order.contentUrl.isBlank()) {
                    errorMessageState.value = "订单内容地址为空"
                } else {
                    // The address is stored before navigating because order-content reads it from
                    // this holder when it first composes.
                    contentUrlState.value = order.contentUrl
                    navController.navigate("order-content")
                }

                "3" -> if (order.typeId == "5") {
                    // Fall back to the selected subject-3 field when the order has none.
                    val fieldId = order.fieldId.ifBlank {
                        selectionState.value.k3Field?.id.orEmpty()
                    }
                    // With typeId "5", the order's field, or else the chosen subject-3 field,
                    // opens the virtual page; with neither, the landing page opens with no field.
                    if (fieldId.isBlank()) {
                        navController.navigate("light-landing")
                    } else {
                        navController.navigate("light-virtual/${Uri.encode(fieldId)}")
                    }
                } else if (order.lessonId.isBlank() || order.fieldId.isBlank()) {
                    // Other subject "3" orders need both a lesson id and a field id to open the
                    // lesson page.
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
            navController.popBackStack()
            onLoginRequired()
        }
        LoadingScreen()
        return
    }


    val selection = selectionState.value
    ClaimCenterWebScreen(
        h5BaseUrl = container.config.h5BaseUrl,
        accessToken = session?.takeIf { it.isActive() }?.accessToken.orEmpty(),
        driver = selection.driver,
        subject = selection.studySubject,
        onBack = { navController.popBackStack() },
    )
}

@Composable
private fun orderContentWebContent(
    container: AppContainer,
    controller: NavHostController,
    currentOrderState: MutableState<String?>,
    animatedContentScope: AnimatedContentScope,
    destination: NavBackStackEntry
) {
    // The address falls back to empty when the holder has nothing. Back clears the holder before
    // popping, so a later visit does not show an old address. The callback is remembered per
    // controller and captures the remembered holder.
    OrderContentWebScreen(
        contentUrl = currentOrderState.value.orEmpty(),
        h5BaseUrl = container.config.h5BaseUrl,
        onBack = remember(controller) {
            {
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
    // The lesson id was encoded by the caller and is decoded here.
    val encodedLessonId = destination.arguments?.getString("lessonId").orEmpty()
    val lessonId = Uri.decode(encodedLessonId)
    // When logged in, the screen gets the city, the driver and the subject-2 field from the
    // current selection; buying opens "payment/k2" with no extra ids.
    if (isLoggedIn) {
        PracticalContentScreen(
            practicalRepository = container.practicalRepository,
            purchaseRepository = container.purchaseRepository,
            lessonId = lessonId,
            cityId = practicalSelection.value.cityId,
            driver = practicalSelection.value.driver,
            fieldId = practicalSelection.value.k2Field?.id.orEmpty(),
            h5BaseUrl = container.config.h5BaseUrl,
            onBack = remember(controller) { { controller.popBackStack() } },
            onBuy = remember(controller) { { controller.navigate(PendingPayment("k2").route()) } },
        )
    } else {
        // When logged out, the effect runs once per lesson id. It stores the id, pops this page,
        // then calls runApiAction, which builds the post-login route from the stored id. Calling
        // runApiAction before storing would save a route with an old or empty id.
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
    personalizedRecommendations: State<Boolean>,
    animatedContentScope: AnimatedContentScope,
    destination: NavBackStackEntry
) {
    // A toggle launches applyPersonalizedRecommendations in the navigation-level scope. The value
    // shown comes back through the preference flow collected in StudentNavigation, not from the
    // toggle itself.
    PersonalizationScreen(
        recommendEnabled = personalizedRecommendations.value,
        onEnabledChange = remember(scope, container) {
            { enabled: Boolean ->
                scope.launch { applyPersonalizedRecommendations(container, enabled) }
                // This makes the lambda return Unit instead of the launched Job.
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
    // Empty arguments fall back to stage pre and driver small; the token is decoded before it is
    // handed over for automatic redemption.
    val stage = destination.arguments?.getString("stage").orEmpty().ifBlank { "pre" }
    val driver = destination.arguments?.getString("driver").orEmpty().ifBlank { "small" }
    val launchToken = Uri.decode(destination.arguments?.getString("token").orEmpty())
    // Login requests go to runApiAction, which stores this page's route so login returns here.
    MijiCenterScreen(
        repository = container.mijiRepository,
        initialStage = stage,
        initialDriver = driver,
        autoRedeemToken = launchToken,
        loggedIn = isLoggedIn,
        onBack = remember(controller) { { controller.popBackStack() } },
        onLogin = runApiAction,
        onBuy = remember(isLoggedIn, controller, session, scope, container) {
            { km: String ->
                //科目编号映射到支付科目，无法识别时按 k1 处理
                val target = when (km.trim().lowercase()) {
                    "2", "1234", "k2" -> "k2"
                    "3", "k3" -> "k3"
                    "4", "k4" -> "k4"
                    else -> "k1"
                }
                // Examples of the mapping above: " K2 " trims and lowercases to "k2", and "1234"
                // also gives k2; "1" or "k1" falls through to k1.
                val payment = PendingPayment(target)
                // When logged out, a stored but inactive session is cleared in the background. The
                // payment is stored for LoginEntry before login is pushed, just as in the
                // "pages/pay14/webpay" branch of navigateByPath.
                if (isLoggedIn) {
                    controller.navigate(payment.route())
                } else {
                    if (session != null) scope.launch { clearSessionFromNavigation(container) }
                    pendingPayment.value = payment
                    controller.navigate("login")
                }
            }
        }
    )
}

/**
 * Two shapes are accepted: https links on the fixed host whose path starts with /app/miji, and
 * links with the app's own scheme whose host is miji. Scheme and host compare case-insensitively,
 * the path does not; any other link returns null.
 */
private fun parseMijiDeepLink(uri: Uri): MijiDeepLinkTarget? {
    val isHttp = uri.scheme.equals("https", ignoreCase = true) &&
        uri.host.equals("learner.example", ignoreCase = true) &&
        uri.path?.startsWith("/app/miji") == true
    val isApp = uri.scheme.equals("baifenjiakao", ignoreCase = true) &&
        uri.host.equals("miji", ignoreCase = true)
    if (!isHttp && !isApp) return null
    // The stage is lowercased before the check, so stage=K3 gives k3; unknown or missing stages
    // give pre.
    val stage = uri.getQueryParameter("stage")?.lowercase()?.takeIf { it in setOf("pre", "k1", "k2", "k3", "k4") } ?: "pre"
    // car takes precedence over driver, so ?car=truck&driver=c gives truck. Blank values are
    // skipped, and small is the default.
    val driver = uri.getQueryParameter("car").orEmpty().takeIf { it.isNotBlank() }
        ?: uri.getQueryParameter("driver").orEmpty().takeIf { it.isNotBlank() }
        ?: "small"
    //有 did 时拼成 token，否则使用 code
    val did = uri.getQueryParameter("did").orEmpty().trim()
    // With did=7, stage k1 and car c, the token is "#MJ:d=7&s=k1&c=c#". Without did, the trimmed
    // code parameter is used, so the token is empty when neither is present.
    return MijiDeepLinkTarget(
        stage = stage,
        driver = driver,
        token = if (did.isNotBlank()) {
            "#MJ:d=$did&s=$stage&c=$driver#"
        } else {
            uri.getQueryParameter("code").orEmpty().trim()
        }
    )
}

// Parses the "key=value" pairs after '?' in a route; malformed pairs are skipped.
private fun String.routeQuery(): Map<String, String> =
    substringAfter('?', "")
        .split('&')
        .mapNotNull { token ->
            val parts = token.split('=', limit = 2)
            // Only the first '=' splits, so "c=x=y" gives c to "x=y". A token without '=' is
            // dropped, including the empty one from a path with no '?'. Values are not decoded,
            // and for a repeated key toMap keeps the last one.
            if (parts.size != 2) null else parts[0] to parts[1]
        }
        .toMap()

/**
 * These are the subject and driver path arguments shared by the theory routes; category-answer
 * appends its own two.
 */
private fun theoryRouteArguments(): List<NamedNavArgument> {
    return listOf(
        navArgument("subject") { type = NavType.StringType },
        navArgument("driver") { type = NavType.StringType },
    )
}

// A session is active when it has a token and either never expires (expiry <= 0) or expires later than now.
private fun AuthSession.isActive(nowEpochSeconds: Long = System.currentTimeMillis() / 1000): Boolean =
    accessToken.isNotBlank() && (expiresAtEpochSeconds <= 0L || expiresAtEpochSeconds > nowEpochSeconds)

@Composable
private fun LoadingScreen() {
    // Only the app logo, 72 dp and centered on both axes. It fills the frame before consent is
    // known and while gated destinations pop themselves.
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.app_logo),
            contentDescription = "",
            modifier = Modifier.size(72.dp),
        )
    }
}

private fun readStudentAppFlag(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun readSession(state: androidx.compose.runtime.State<AuthSession>): AuthSession = state.value

private fun setLegalDocument(state: androidx.compose.runtime.MutableState<LegalDocument?>, document: LegalDocument) {
    state.value = document
}

private fun readPracticalSelection(state: androidx.compose.runtime.State<PracticalSelection?>): PracticalSelection? = state.value

private fun readNavFlag(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun setSelectedSubject(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedDriver(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun setPendingPayment(state: androidx.compose.runtime.MutableState<PendingPayment?>, payment: PendingPayment) {
    state.value = payment
}

private fun setLastRoute(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun setCurrentTitle(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun readStringState(state: androidx.compose.runtime.State<String>): String = state.value

@Composable
private fun AnimatedContentScope.SchoolLeadEntry(
    container: AppContainer,
    hasPractical: Boolean,
    session: AuthSession?,
    nav: NavHostController,
    onDismiss: () -> Unit,
    backStackEntry: NavBackStackEntry,
) {
    // schoolLeadKind converts the kind segment ("find", "free", "demand" from other routes).
    // Member id and phone come only from an active session and are otherwise empty.
    val leadKind = backStackEntry.arguments?.getString("kind").schoolLeadKind()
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
                container.authRepository.logout()
            }
        }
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
    // The subject falls back to k1 when the argument is missing. The token is passed only from an
    // active session, and a paid result pushes the status page with the encoded trade number.
    val subject = backStackEntry.arguments?.getString("subject") ?: "k1"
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
    onPolicy: () -> Unit,
    onAgreement: () -> Unit,
    pendingPayment: MutableState<PendingPayment?>,
    postLoginRoute: MutableState<String?>,
    backStackEntry: NavBackStackEntry,
) {
    // Leaving login with back drops both the pending payment and the saved route, so a later login
    // resumes neither.
    LoginScreen(
        repository = container.authRepository,
        onBack = {
            pendingPayment.value = null
            postLoginRoute.value = null
            nav.popBackStack()
        },
        onPolicy = onPolicy,
        onAgreement = onAgreement,
        onLoggedIn = { hasPractical ->
            val route = postLoginRoute.value
            if (hasPractical) {
                // When the login callback passes true, login is replaced by the study-progress
                // page and the saved route is dropped.
                postLoginRoute.value = null
                nav.navigate("study-progress") {
                    popUpTo("login") { inclusive = true }
                }
            } else {
                // Otherwise a pending payment comes before a saved route. Both replace the login
                // entry (popUpTo inclusive), so back from the resumed page returns to the page
                // that asked for login.
                val pending = pendingPayment.value
                if (pending != null) {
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
                    // With nothing to resume, login simply pops back to the page that opened it.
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
    // isFirstSetup is false only for mode "not", and completion returns to the existing main
    // entry. When logged out, the page pops and requests login like the other gated routes.
    if (repositoryReady) {
        StudySelectionScreen(
            selection = selection.value,
            isFirstSetup = backStackEntry.arguments?.getString("mode") != "not",
            repository = container.userRepository,
            selectionStore = container.practicalSelectionStore,
            onBack = { nav.popBackStack() },
            onCompleted = {
                nav.navigate("main") {
                    popUpTo("main")
                    launchSingleTop = true
                }
            },
        )
    } else {
        // Leaves this destination and asks for a login instead.
        LaunchedEffect(Unit) {
            nav.popBackStack()
            onRequireLogin()
        }
        LoadingScreen()
    }
}

/**
 * A payment request that is either navigated to at once or stored while logged out; route() gives
 * the payment route's path and query.
 */
private data class PendingPayment(
    val subject: String,
    val lessonId: String = "",
    val fieldId: String = ""
) {
    fun route(): String {
        // Only non-blank ids are added, each encoded. ("k3", "L 1", "") gives
        // "payment/k3?lessonId=L%201", and ("k2") alone gives "payment/k2" with no '?'.
        val params = buildList {
            if (lessonId.isNotBlank()) add("lessonId=${Uri.encode(lessonId)}")
            if (fieldId.isNotBlank()) add("fieldId=${Uri.encode(fieldId)}")
        }.takeIf { it.isNotEmpty() }?.joinToString(prefix = "?", separator = "&").orEmpty()
        return "payment/$subject$params"
    }
}

/**
 * Values parsed from a miji deep link; the token is kept raw and is encoded only when the route is
 * built.
 */
private data class MijiDeepLinkTarget(
    val stage: String,
    val driver: String,
    val token: String
)

/**
 * Button text for the unsupported dialog.
 */
@Composable
private fun studentAppConfirmLabel() {
    Text("确定")
}

/**
 * Title of the unsupported dialog.
 */
@Composable
private fun studentAppUnsupportedTitle() {
    Text("暂不支持")
}

/**
 * Button text for the error dialog.
 */
@Composable
private fun studentAppErrorLabel() {
    Text("知道了")
}

/**
 * Title of the error dialog.
 */
@Composable
private fun studentAppErrorTitle() {
    Text("操作失败")
}
