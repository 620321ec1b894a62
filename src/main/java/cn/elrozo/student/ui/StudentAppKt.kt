package cn.elrozo.student.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import cn.elrozo.student.core.di.AppContainer
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.data.session.AuthSession
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.PracticeMode
import cn.elrozo.student.ui.answer.AnswerPracticeScreen
import cn.elrozo.student.ui.answer.ExamScreen
import cn.elrozo.student.ui.answer.HistoryScreen
import cn.elrozo.student.ui.answer.RareBookScreen
import cn.elrozo.student.ui.answer.ScoreRankScreen
import cn.elrozo.student.ui.answer.SkillsScreen
import cn.elrozo.student.ui.answer.Vip500Screen
import cn.elrozo.student.ui.auth.StudyProgressScreen
import cn.elrozo.student.ui.booking.BookingCoachScreen
import cn.elrozo.student.ui.booking.BookingListScreen
import cn.elrozo.student.ui.booking.BookingScheduleScreen
import cn.elrozo.student.ui.knowledge.WishWebScreen
import cn.elrozo.student.ui.legal.LegalDocument
import cn.elrozo.student.ui.legal.LegalDocumentScreen
import cn.elrozo.student.ui.light.LightCustomUploadScreen
import cn.elrozo.student.ui.light.LightUploadTab
import cn.elrozo.student.ui.main.KnowledgeNewsScreen
import cn.elrozo.student.ui.payment.PaymentStatusScreen
import cn.elrozo.student.ui.practical.PracticalArticleScreen
import cn.elrozo.student.ui.practical.PracticalLessonDetailScreen
import cn.elrozo.student.ui.profile.AboutScreen
import cn.elrozo.student.ui.profile.ClaimAgreementScreen
import cn.elrozo.student.ui.profile.SdkDisclosureScreen
import cn.elrozo.student.ui.profile.UserMessageDetailScreen
import cn.elrozo.student.ui.profile.UserMessageScreen
import cn.elrozo.student.ui.school.CoachHomeWebScreen
import cn.elrozo.student.ui.school.CoachRankScreen
import cn.elrozo.student.ui.school.SchoolCityScreen
import cn.elrozo.student.ui.school.SchoolDetailScreen
import cn.elrozo.student.ui.school.SchoolMapScreen
import cn.elrozo.student.ui.school.SchoolRankScreen
import cn.elrozo.student.ui.update.AppUpdateGate
import cn.elrozo.student.ui.update.AppUpdateViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Hosts every route of the app. It also owns the dialog state and the pending-after-login targets
 * that have to outlive a single destination.
 */
@Composable
private fun StudentNavigation(
    container: AppContainer,
    session: AuthSession?,
    pendingDeepLinkUri: Uri?,
    onDeepLinkConsumed: () -> Unit,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
    onExit: () -> Unit,
) {
    val appContext = LocalContext.current
    // The fixed key makes viewModel return the same instance on every recomposition for this
    // owner.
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
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    // An expired session counts as logged out here even though session is non-null. Routes that
    // read session?.accessToken directly still see its token; coach-home filters on isActive()
    // itself.
    val isLoggedIn = session != null && session.isActive()
    // produceState restarts collection if the store instance changes. Until the first emission,
    // screens see a default PracticalSelection().
    val practicalSelection by
        produceState(
            initialValue = PracticalSelection(),
            key1 = container.practicalSelectionStore,
        ) { container.practicalSelectionStore.selection.collectLatest { value = it } }
    // Reads as true until the store emits its first value.
    val personalizedRecommendations by
        produceState(
            initialValue = true,
            key1 = container.privacyConsentStore,
        ) {
            container.privacyConsentStore.personalizedRecommendations.collectLatest { value = it }
        }
    // These are plain remember, not rememberSaveable, so activity recreation resets them all to
    // null or false. They live at this level so values set on one destination are still there when
    // another destination reads them.
    var unsupportedTarget by remember { mutableStateOf<String?>(null) }
    var operationError by remember { mutableStateOf<String?>(null) }
    // Holds a full route to open after login. The answer, exam and miji-center pages set it, and
    // the login route reads and clears it.
    var pendingAuthRoute by remember { mutableStateOf<String?>(null) }
    // Set by practical-content when it asks for login. The login route consumes it and reopens
    // that lesson.
    var pendingContentLessonId by remember { mutableStateOf<String?>(null) }
    // The order id is passed to order-content through this state rather than the route. If the
    // state is lost, that page gets an empty order id.
    var selectedOrderId by remember { mutableStateOf<String?>(null) }
    var pendingMijiSession by remember { mutableStateOf(false) }

    // Sends the user to the login page; screens that need an account call this.
    val requestLogin: () -> Unit = {
        navController.navigate("login") { launchSingleTop = true }
    }

    // Keyed on the Uri, so each new link runs this once. onDeepLinkConsumed is called only when
    // parseMijiDeepLink recognises the link. An unrecognised Uri stays pending, and this effect
    // does not rerun for that same value.
    LaunchedEffect(pendingDeepLinkUri) {
        val uri = pendingDeepLinkUri ?: return@LaunchedEffect
        val target = parseMijiDeepLink(uri)
        if (target != null) {
            // Set before navigating so main reads true once it recomposes. Nothing in this
            // function sets it back to false.
            pendingMijiSession = true
            // The token is Uri.encode'd because it sits in a query parameter, where an "&" or "="
            // would split it. Stage and driver go into path segments unencoded, so they must
            // already be path-safe.
            navController.navigate("miji-center/${target.stage}/${target.driver}?token=${Uri.encode(target.token)}")
            onDeepLinkConsumed()
        }
    }

    // Forward navigation slides the new page in from the right over 240 ms. The outgoing page
    // moves only a quarter of its width: on a 1080 px wide screen it shifts 270 px while fading
    // out in 180 ms. Pops mirror this to the right.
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
        composable("main") {
            MainGroundScreen(
                container = container,
                session = session,
                isLoggedIn = isLoggedIn,
                practicalSelection = practicalSelection,
                context = appContext,
                mijiSessionOpened = pendingMijiSession,
                onNavigate = { route -> navController.navigate(route) },
                onRequireLogin = requestLogin,
                onLogin = onLogin,
                onLogout = onLogout,
                onExit = onExit,
                onUnsupported = { target -> unsupportedTarget = target },
                onError = { message -> operationError = message },
                onPendingRoute = { route -> pendingAuthRoute = route },
            )
        }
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
            // Gate for signed-out users. The effect pops this page and then pushes login, so Back
            // from login returns to the page before it rather than to this gate. LoadingScreen
            // fills the frame before the effect runs.
            if (!isLoggedIn) {
                LaunchedEffect(Unit) {
                    navController.popBackStack()
                    requestLogin()
                }
                LoadingScreen()
            } else {
                WishWebScreen(
                    baseUrl = container.config.h5BaseUrl,
                    sessionToken = session?.accessToken.orEmpty(),
                    onBack = { navController.popBackStack() },
                )
            }
        }
        composable(
            "practical-catalog/{subject}/{kind}",
            arguments =
                listOf(
                    navArgument("subject") { type = NavType.StringType },
                    navArgument("kind") { type = NavType.StringType },
                ),
        ) { backStackEntry ->
            PracticalLessonGroupScreen(
                repository = container.practicalRepository,
                mediaBaseUrl = container.config.mediaBaseUrl,
                cdnBaseUrl = container.config.cdnBaseUrl,
                subject = backStackEntry.arguments?.getString("subject").orEmpty(),
                kind = backStackEntry.arguments?.getString("kind").orEmpty(),
                isLoggedIn = isLoggedIn,
                onBack = { navController.popBackStack() },
                onLogin = requestLogin,
                onArticle = { articleId ->
                    navController.navigate("practical-article/${Uri.encode(articleId)}")
                },
            )
        }
        // Every caller in this function builds this route with Uri.encode(articleId). The value is
        // run through Uri.decode before use.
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
        composable(
            "practical-web/{mode}",
            arguments = listOf(navArgument("mode") { type = NavType.StringType }),
        ) { backStackEntry ->
            PracticalLessonWebScreen(
                baseUrl = container.config.h5BaseUrl,
                lessonKind = backStackEntry.arguments?.getString("mode").orEmpty(),
                sessionToken = session?.accessToken.orEmpty(),
                deviceId = session?.deviceId.orEmpty(),
                selection = practicalSelection,
                onBack = { navController.popBackStack() },
            )
        }
        composable("practical-lessons") {
            PracticalLessonListScreen(
                repository = container.practicalRepository,
                mediaBaseUrl = container.config.mediaBaseUrl,
                cdnBaseUrl = container.config.cdnBaseUrl,
                selection = practicalSelection,
                onBack = { navController.popBackStack() },
                onSelectionChanged = { selection ->
                    scope.launch { container.practicalSelectionStore.update(selection) }
                },
                onLesson = { lessonId, fieldId ->
                    navController.navigate("practical-lesson/${Uri.encode(lessonId)}/${Uri.encode(fieldId)}")
                },
            )
        }
        // fieldId is an optional query argument defaulting to "", so a bare "light-group" route
        // also matches.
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
                        navController.navigate("light-custom-upload?fieldId=${Uri.encode(fieldId)}&fieldName=${Uri.encode(fieldName)}&provinceId=${Uri.encode(provinceId)}&cityId=${Uri.encode(cityId)}&tab=mine")
                    } else {
                        requestLogin()
                    }
                },
                onLogin = requestLogin,
                isLoggedIn = isLoggedIn,
            )
        }
        // Every query argument is optional. Ids default to empty strings and tab defaults to
        // "upload", so callers can leave out any of them.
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
            // Only "mine" opens the Mine tab. Any other value, including the default "upload",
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
                        navController.previousBackStackEntry
                            ?.savedStateHandle
                            ?.set("light_uploaded_field", "$readyFieldId|$readyFieldName|$readyProvinceId|$readyCityId")
                        navController.popBackStack()
                    } else {
                        navController.popBackStack()
                        navController.navigate("light-group?fieldId=${Uri.encode(readyFieldId)}")
                    }
                },
            )
        }
        composable(
            "light-landing?fieldId={fieldId}",
            arguments = listOf(navArgument("fieldId") { type = NavType.StringType; defaultValue = "" }),
        ) { backStackEntry ->
            LightLandingScreen(
                repository = container.lightRepository,
                mediaBaseUrl = container.config.mediaBaseUrl,
                cdnBaseUrl = container.config.cdnBaseUrl,
                initialFieldId = Uri.decode(backStackEntry.arguments?.getString("fieldId").orEmpty()),
                selection = practicalSelection,
                onBack = { navController.popBackStack() },
                onOpenRooms = { fieldId -> navController.navigate("light-virtual/${Uri.encode(fieldId)}") },
                onOpenCustom = { fieldId, fieldName ->
                    navController.navigate("light-custom-upload?fieldId=${Uri.encode(fieldId)}&fieldName=${Uri.encode(fieldName)}&tab=upload")
                },
                onLogin = requestLogin,
                isLoggedIn = isLoggedIn,
            )
        }
        composable(
            "light-virtual/{fieldId}",
            arguments = listOf(navArgument("fieldId") { type = NavType.StringType }),
        ) { backStackEntry ->
            LightVirtualRoomScreen(
                repository = container.lightRepository,
                mediaBaseUrl = container.config.mediaBaseUrl,
                cdnBaseUrl = container.config.cdnBaseUrl,
                fieldId = Uri.decode(backStackEntry.arguments?.getString("fieldId").orEmpty()),
                onBack = { navController.popBackStack() },
                onLanding = { fieldId -> navController.navigate("light-landing?fieldId=${Uri.encode(fieldId)}") },
                isLoggedIn = isLoggedIn,
            )
        }
        // Lesson and field ids arrive Uri.encode'd from the lesson list and are decoded here.
        composable(
            "practical-lesson/{lessonId}/{fieldId}",
            arguments =
                listOf(
                    navArgument("lessonId") { type = NavType.StringType },
                    navArgument("fieldId") { type = NavType.StringType },
                ),
        ) { backStackEntry ->
            val fieldId = Uri.decode(backStackEntry.arguments?.getString("fieldId").orEmpty())
            PracticalLessonDetailScreen(
                repository = container.practicalRepository,
                lessonId = Uri.decode(backStackEntry.arguments?.getString("lessonId").orEmpty()),
                fieldId = fieldId,
                mediaBaseUrl = container.config.mediaBaseUrl,
                cdnBaseUrl = container.config.cdnBaseUrl,
                onBack = { navController.popBackStack() },
                onVirtual = { _ ->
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
            val driver = backStackEntry.arguments?.getString("driver") ?: "c"
            val mode = PracticeMode.fromWire(backStackEntry.arguments?.getString("mode"))
            AnswerPracticeScreen(
                repository = container.theoryRepository,
                key = PracticeKey(subject = subject, driver = driver, mode = mode),
                onBack = { navController.popBackStack() },
                purchaseRepository = container.purchaseRepository,
                isLoggedIn = isLoggedIn,
                onOpenPayment = { navController.navigate("skills/$subject/$driver") },
                onOpenVip = {
                    if (isLoggedIn) {
                        navController.navigate("payment/$subject")
                    } else {
                        // The pending route is stored before login opens, so the login route
                        // continues to this subject's payment page.
                        pendingAuthRoute = "payment/$subject"
                        navController.navigate("login")
                    }
                },
            )
        }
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
            // Only Error and Favorite are valid history modes. Any other wire value, or a missing
            // one, falls back to Error.
            val initialMode =
                if (historyReviewMode == PracticeMode.Error || historyReviewMode == PracticeMode.Favorite) {
                    historyReviewMode
                } else {
                    PracticeMode.Error
                }
            HistoryScreen(
                repository = container.theoryRepository,
                key = PracticeKey(subject = subject, driver = driver),
                initialMode = initialMode,
                onBack = { navController.popBackStack() },
                onModeChanged = { nextMode ->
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
            cn.elrozo.student.ui.answer.ExamIntroScreen(
                repository = container.theoryRepository,
                key = PracticeKey(subject = subject, driver = driver, mode = PracticeMode.Exam),
                isLoggedIn = isLoggedIn,
                session = session,
                onBack = { navController.popBackStack() },
                onVoiceStart = {
                    navController.navigate("exam/$subject/$driver/voice") { launchSingleTop = true }
                },
                onStart = {
                    navController.navigate("exam/$subject/$driver/normal") { launchSingleTop = true }
                },
            )
        }
        composable("real-exam-intro/{subject}/{driver}", arguments = theoryRouteArguments()) { backStackEntry ->
            val subject = backStackEntry.arguments?.getString("subject") ?: "k1"
            val driver = backStackEntry.arguments?.getString("driver") ?: "c"
            RealExamIntroScreen(
                repository = container.theoryRepository,
                subject = subject,
                driver = driver,
                isLoggedIn = isLoggedIn,
                onBack = { navController.popBackStack() },
                onLogin = requestLogin,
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
        composable("score-rank/{subject}/{driver}", arguments = theoryRouteArguments()) { backStackEntry ->
            val subject = backStackEntry.arguments?.getString("subject") ?: "k1"
            val driver = backStackEntry.arguments?.getString("driver") ?: "c"
            ScoreRankScreen(
                repository = container.theoryRepository,
                key = PracticeKey(subject = subject, driver = driver),
                cdnBaseUrl = container.config.cdnBaseUrl,
                mediaBaseUrl = container.config.mediaBaseUrl,
                onBack = { navController.popBackStack() },
                onOpenExamIntro = { navController.navigate("exam-intro/$subject/$driver") },
            )
        }
        composable("school-city") {
            SchoolCityScreen(
                repository = container.schoolRepository,
                selectionStore = container.practicalSelectionStore,
                onBack = { navController.popBackStack() },
            )
        }
        composable("school-rank") {
            SchoolRankScreen(
                repository = container.schoolRepository,
                selectionStore = container.practicalSelectionStore,
                locationProvider = container.schoolLocationProvider,
                cdnBaseUrl = container.config.cdnBaseUrl,
                mediaBaseUrl = container.config.mediaBaseUrl,
                onBack = { navController.popBackStack() },
                onOpenCitySelect = { navController.navigate("school-city") },
                onOpenDetail = { schoolId -> navController.navigate("school-detail/${Uri.encode(schoolId)}") },
            )
        }
        composable("coach-rank") {
            CoachRankScreen(
                repository = container.schoolRepository,
                selectionStore = container.practicalSelectionStore,
                locationProvider = container.schoolLocationProvider,
                cdnBaseUrl = container.config.cdnBaseUrl,
                mediaBaseUrl = container.config.mediaBaseUrl,
                onBack = { navController.popBackStack() },
                onOpenCitySelect = { navController.navigate("school-city") },
                onOpenScoreFind = { navController.navigate("school-lead/find") },
                onOpenCoach = { coachId ->
                    if (isLoggedIn) {
                        navController.navigate("coach-home/${Uri.encode(coachId)}")
                    } else {
                        requestLogin()
                    }
                },
            )
        }
        composable(
            "school-lead/{kind}",
            arguments = listOf(navArgument("kind") { type = NavType.StringType }),
        ) { backStackEntry ->
            val kind =
                when (backStackEntry.arguments?.getString("kind")) {
                    "report" -> LeadKind.Review
                    "score" -> LeadKind.Score
                    else -> LeadKind.Find
                }
            CoachLeadFormScreen(
                repository = container.schoolRepository,
                kind = kind,
                session = session,
                isLoggedIn = isLoggedIn,
                onPrivacy = { navController.navigate("lead-privacy") },
                onBack = { navController.popBackStack() },
                onLogin = requestLogin,
            )
        }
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
        composable(
            "coach-home/{coachId}",
            arguments = listOf(navArgument("coachId") { type = NavType.StringType }),
        ) { backStackEntry ->
            CoachHomeWebScreen(
                baseUrl = container.config.h5BaseUrl,
                sessionToken = session?.takeIf { it.isActive() }?.accessToken.orEmpty(),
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
            // Only the literal "voice" turns voice mode on; "normal" or any other value gives the
            // normal exam.
            val voice = backStackEntry.arguments?.getString("voice") == "voice"
            ExamScreen(
                repository = container.theoryRepository,
                key = PracticeKey(subject = subject, driver = driver, mode = PracticeMode.Exam),
                voiceMode = voice,
                onBack = { navController.popBackStack() },
                purchaseRepository = container.purchaseRepository,
                isLoggedIn = isLoggedIn,
                onOpenVip = {
                    if (isLoggedIn) {
                        navController.navigate("payment/$subject")
                    } else {
                        pendingAuthRoute = "payment/$subject"
                        navController.navigate("login")
                    }
                },
            )
        }
        composable("skills/{subject}/{driver}", arguments = theoryRouteArguments()) { backStackEntry ->
            val subject = backStackEntry.arguments?.getString("subject") ?: "k1"
            val driver = backStackEntry.arguments?.getString("driver") ?: "c"
            SkillsScreen(
                repository = container.theoryRepository,
                purchaseRepository = container.purchaseRepository,
                key = PracticeKey(subject = subject, driver = driver),
                cdnBaseUrl = container.config.cdnBaseUrl,
                mediaBaseUrl = container.config.mediaBaseUrl,
                isLoggedIn = isLoggedIn,
                onBack = { navController.popBackStack() },
                onLogin = requestLogin,
                onOpenPayment = { navController.navigate("payment/$subject") },
                onOpenCategory = { categoryType, categoryId ->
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
                repository = container.theoryRepository,
                purchaseRepository = container.purchaseRepository,
                key = PracticeKey(subject = subject, driver = driver),
                isLoggedIn = isLoggedIn,
                onBack = { navController.popBackStack() },
                onLogin = requestLogin,
                onOpenPayment = { navController.navigate("payment/$subject") },
                onOpenCategory = { categoryType, categoryId ->
                    navController.navigate(
                        "category-answer/$subject/$driver/$categoryType/${Uri.encode(categoryId)}",
                    )
                },
            )
        }
        composable("rare-book/{subject}/{driver}", arguments = theoryRouteArguments()) { backStackEntry ->
            val subject = backStackEntry.arguments?.getString("subject") ?: "k1"
            val driver = backStackEntry.arguments?.getString("driver") ?: "c"
            RareBookScreen(
                purchaseRepository = container.purchaseRepository,
                subject = subject,
                driver = driver,
                isLoggedIn = isLoggedIn,
                onBack = { navController.popBackStack() },
                onLogin = requestLogin,
                onOpenPayment = { navController.navigate("payment/$subject") },
                onOpenCategory = { categoryId ->
                    navController.navigate(
                        "category-answer/$subject/$driver/10/${Uri.encode(categoryId)}",
                    )
                },
            )
        }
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
            // getInt on a Bundle returns 0 for a missing key, so the 3 only applies when the whole
            // arguments bundle is null. A route segment that is not an integer does not match this
            // destination at all, because "type" is declared IntType.
            val categoryType = backStackEntry.arguments?.getInt("type") ?: 3
            AnswerPracticeScreen(
                repository = container.theoryRepository,
                key =
                    PracticeKey(
                        subject = subject,
                        driver = driver,
                        categoryId = categoryId,
                        mode = PracticeMode.Category,
                        customValue = categoryType,
                    ),
                onBack = { navController.popBackStack() },
            )
        }
        // lessonId and fieldId are optional query arguments defaulting to "". The payment routes
        // built in this function pass only the subject.
        composable(
            "payment/{subject}?lessonId={lessonId}&fieldId={fieldId}",
            arguments =
                listOf(
                    navArgument("subject") { type = NavType.StringType },
                    navArgument("lessonId") { type = NavType.StringType; defaultValue = "" },
                    navArgument("fieldId") { type = NavType.StringType; defaultValue = "" },
                ),
        ) { backStackEntry ->
            PaymentSubjectScreen(
                repository = container.paymentRepository,
                subject = backStackEntry.arguments?.getString("subject") ?: "k1",
                lessonId = Uri.decode(backStackEntry.arguments?.getString("lessonId").orEmpty()),
                fieldId = Uri.decode(backStackEntry.arguments?.getString("fieldId").orEmpty()),
                session = session,
                selection = practicalSelection,
                onBack = { navController.popBackStack() },
                onOpenStatus = { tradeNumber ->
                    navController.navigate("payment-status/${Uri.encode(tradeNumber)}")
                },
            )
        }
        composable(
            "payment-status/{tradeNumber}",
            arguments = listOf(navArgument("tradeNumber") { type = NavType.StringType }),
        ) { backStackEntry ->
            PaymentStatusScreen(
                repository = container.paymentRepository,
                tradeNumber = Uri.decode(backStackEntry.arguments?.getString("tradeNumber").orEmpty()),
                onMain = {
                    navController.navigate("main") {
                        // popUpTo("main") clears everything above main, payment pages included.
                        // launchSingleTop then reuses the existing main entry instead of stacking
                        // a second one.
                        popUpTo("main")
                        launchSingleTop = true
                    }
                },
            )
        }
        // The login page continues to wherever the user was sent from. A stored route wins over a
        // stored content lesson, and with neither the login page just pops.
        composable("login") {
            AuthScreen(
                repository = container.authRepository,
                onBack = { navController.popBackStack() },
                onLoggedIn = {
                    val destination = pendingAuthRoute
                    pendingAuthRoute = null
                    val contentLessonId = pendingContentLessonId
                    pendingContentLessonId = null
                    onLogin()
                    when {
                        destination != null ->
                            navController.navigate(destination) {
                                // popUpTo("main") without inclusive removes the login page and any
                                // gated page between it and main, then launchSingleTop keeps a
                                // second copy of the target off the top.
                                popUpTo("main")
                                launchSingleTop = true
                            }
                        contentLessonId != null ->
                            navController.navigate("practical-content/${Uri.encode(contentLessonId)}") {
                                popUpTo("main")
                                launchSingleTop = true
                            }
                        else -> navController.popBackStack()
                    }
                },
                onLogout = onLogout,
            )
        }
        composable("study-progress") {
            StudyProgressScreen(
                selectionStore = container.schoolLocationProvider,
                onBack = {
                    navController.navigate("main") {
                        // Back goes to main through popUpTo rather than popBackStack, so it lands
                        // on main however this page was reached.
                        popUpTo("main")
                    }
                },
                onOpenSchoolSelection = { hasSelection ->
                    navController.navigate("study-selection/${if (hasSelection) "already" else "not"}")
                },
            )
        }
        composable(
            "study-selection/{mode}",
            arguments = listOf(navArgument("mode") { type = NavType.StringType }),
        ) { backStackEntry ->
            val alreadySelected = backStackEntry.arguments?.getString("mode") == "already"
            SchoolSelectionGroundScreen(
                selectionStore = container.practicalSelectionStore,
                selection = practicalSelection,
                onBack = { navController.popBackStack() },
                isLoggedIn = isLoggedIn,
                scrollableCard = alreadySelected,
                onLogin = requestLogin,
                onClaim = {
                    navController.navigate("claim") { launchSingleTop = true }
                },
            )
        }
        composable("settings") {
            SettingsGroundScreen(
                onBack = { navController.popBackStack() },
                onPrivacy = { navController.navigate("personalization") },
                onSdkDisclosure = { navController.navigate("sdk-disclosure") },
                onAbout = { navController.navigate("about") },
                onLogin = {
                    navController.popBackStack()
                    onLogin()
                },
                onLogout = {
                    navController.popBackStack()
                    onLogout()
                },
                isLoggedIn = isLoggedIn,
            )
        }
        composable("user-profile") {
            UserProfileScreen(
                session = session,
                repository = container.userRepository,
                selection = practicalSelection,
                onBack = { navController.popBackStack() },
                onLogin = requestLogin,
                onStudyProgress = {
                    navController.navigate("study-progress") { launchSingleTop = true }
                },
                onMessages = { navController.navigate("messages") { launchSingleTop = true } },
            )
        }
        composable("orders") {
            // Same login gate as knowledge-wish: pop this page, open login, show LoadingScreen
            // meanwhile.
            if (!isLoggedIn) {
                LaunchedEffect(Unit) {
                    navController.popBackStack()
                    requestLogin()
                }
                LoadingScreen()
            } else {
                OrderListScreen(
                    repository = container.orderRepository,
                    mediaBaseUrl = container.config.mediaBaseUrl,
                    selection = practicalSelection,
                    onBack = { navController.popBackStack() },
                    onContent = { orderId ->
                        selectedOrderId = orderId
                        navController.navigate("order-content") { launchSingleTop = true }
                    },
                    onUnsupported = { target -> unsupportedTarget = target },
                )
            }
        }
        composable("messages") {
            // Same login gate: pop, open login, show LoadingScreen meanwhile.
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
                    onMessage = { messageId ->
                        navController.navigate("message/${Uri.encode(messageId)}")
                    },
                )
            }
        }
        composable("claim") {
            // Same login gate: pop, open login, show LoadingScreen meanwhile.
            if (!isLoggedIn) {
                LaunchedEffect(Unit) {
                    navController.popBackStack()
                    requestLogin()
                }
                LoadingScreen()
            } else {
                ClaimScreen(
                    baseUrl = container.config.h5BaseUrl,
                    token = session?.accessToken.orEmpty(),
                    deviceId = session?.deviceId.orEmpty(),
                    selection = practicalSelection,
                    onBack = { navController.popBackStack() },
                    onAgreementClick = { navController.navigate("claim-agreement") },
                )
            }
        }
        composable("claim-agreement") {
            // Same login gate: pop, open login, show LoadingScreen meanwhile.
            if (!isLoggedIn) {
                LaunchedEffect(Unit) {
                    navController.popBackStack()
                    requestLogin()
                }
                LoadingScreen()
            } else {
                ClaimAgreementScreen(
                    baseUrl = container.config.h5BaseUrl,
                    onBack = { navController.popBackStack() },
                )
            }
        }
        composable("bookings") {
            // Same login gate: pop, open login, show LoadingScreen meanwhile.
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
                    onCreate = { navController.navigate("booking-coaches") },
                )
            }
        }
        composable("booking-coaches") {
            // Same login gate: pop, open login, show LoadingScreen meanwhile.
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
                    onCoach = { coachId -> navController.navigate("booking-schedule/${Uri.encode(coachId)}") },
                    onBookings = {
                        navController.navigate("bookings") {
                            // An inclusive popUpTo removes the existing bookings entry and
                            // everything above it, this coach page included, before the fresh list
                            // is pushed. Back from the new list then skips the coach picker and
                            // the old list.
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
        // Reads selectedOrderId, which the orders page sets just before navigating here.
        composable("order-content") {
            OrderContentScreen(
                repository = container.orderRepository,
                orderId = selectedOrderId.orEmpty(),
                mediaBaseUrl = container.config.mediaBaseUrl,
                onBack = { navController.popBackStack() },
            )
        }
        composable(
            "practical-content/{lessonId}",
            arguments = listOf(navArgument("lessonId") { type = NavType.StringType }),
        ) { backStackEntry ->
            val lessonId = Uri.decode(backStackEntry.arguments?.getString("lessonId").orEmpty())
            PracticalLessonDetailScreen(
                repository = container.practicalRepository,
                lessonId = lessonId,
                fieldId = practicalSelection.lessonFieldId.orEmpty(),
                mediaBaseUrl = container.config.mediaBaseUrl,
                cdnBaseUrl = container.config.cdnBaseUrl,
                isLoggedIn = isLoggedIn,
                onBack = { navController.popBackStack() },
                onLogin = {
                    pendingContentLessonId = lessonId
                    requestLogin()
                },
                onVirtual = { fieldId ->
                    if (fieldId.isNotBlank()) {
                        navController.navigate("light-virtual/${Uri.encode(fieldId)}")
                    }
                },
            )
        }
        composable("personalization") {
            PrivacyPersonalizationScreen(
                enabled = personalizedRecommendations,
                onSetEnabled = { scope.launch { container.privacyConsentStore.setPersonalizedRecommendations(it) } },
                onBack = { navController.popBackStack() },
                onSdkDisclosure = { navController.navigate("sdk-disclosure") },
            )
        }
        composable("sdk-disclosure") {
            SdkDisclosureScreen(onBack = { navController.popBackStack() })
        }
        composable("about") { AboutScreen(onBack = { navController.popBackStack() }) }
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
            MijiCenterScreen(
                baseUrl = container.config.h5BaseUrl,
                token = backStackEntry.arguments?.getString("token").orEmpty(),
                stage = stage,
                driver = driver,
                isLoggedIn = isLoggedIn,
                sessionToken = session?.accessToken.orEmpty(),
                deviceId = session?.deviceId.orEmpty(),
                onLogin = {
                    pendingAuthRoute = "miji-center/$stage/$driver"
                    requestLogin()
                },
                onBack = { navController.popBackStack() },
                onOpenPayment = {
                    navController.navigate("payment/$stage") { launchSingleTop = true }
                },
            )
        }
    }

    // Both dismissing and confirming clear the target, which hides the dialog.
    if (unsupportedTarget != null) {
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

    // Both dismissing and confirming clear the error, which hides the dialog.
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

    // Composed on every recomposition of this function, whatever route is showing.
    AppUpdateGate(appUpdateViewModel)
}
