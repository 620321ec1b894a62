/*
 * Builds the student app's navigation graph as one Compose NavHost whose string routes map to
 * screens, each fed from the shared AppContainer. Before the graph is built, the auth session, the
 * theory-access flag and the practical selection are collected as Compose state, so destinations
 * read their latest values when they recompose. Screens get callbacks that build route strings and
 * push or pop the back stack, with Uri.encode on free-text values and Uri.decode on the matching
 * arguments. Payment destinations share a pendingPayment value held above the NavHost: the intro
 * flow sets it before sending the user to login, and the payment routes hand it to
 * resolvePendingPayment and completePendingPayment.
 */
package cn.elrozo.student.ui

import android.net.Uri
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import cn.elrozo.student.core.di.AppContainer
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.data.session.AuthSession
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.ui.answer.ExamIntroScreen
import cn.elrozo.student.ui.answer.RealExamIntroScreen
import cn.elrozo.student.ui.light.LightVirtualLandingScreen
import cn.elrozo.student.ui.light.VirtualDrivingScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun StudentNavigation(container: AppContainer, onBack: () -> Unit) {
    // The controller is remembered, so the back stack survives recomposition of this function.
    val navController = rememberNavController()
    // Held above the NavHost so a payment chosen on one destination is still there after passing
    // through login to a payment route; plain remember means it is not saved when the activity is
    // recreated.
    var pendingPayment by remember { mutableStateOf<PendingPayment?>(null) }
    // Until the session flow emits, session is null, so destinations pass a null ownerId or
    // userJson and the intro flow skips refreshing the session.
    val sessionState = container.session.session.collectAsStateWithLifecycle(initialValue = null as AuthSession?)
    val session = sessionState.value
    // Keyed on container.session, so collection restarts if that object changes; it starts false,
    // so gated screens treat the user as having no theory access until the first emission.
    val hasTheoryAccessState = produceState(initialValue = false, container.session) {
        container.session.hasTheoryAccessFlow.collectLatest { value = it }
    }
    val hasTheoryAccess = hasTheoryAccessState.value
    // Until the store emits, an empty PracticalSelection is used, so k3Field may be null and the
    // landing route's fallback field id becomes empty.
    val selection by container.practicalSelectionStore.selection.collectAsStateWithLifecycle(
        initialValue = PracticalSelection(),
    )
    // Every enter, exit and pop transition is None, so screens switch instantly.
    NavHost(
        navController = navController,
        startDestination = "home",
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
    ) {
        // fieldId is an optional query argument that defaults to empty, so "light-landing" with no
        // query still matches this destination.
        composable(
            "light-landing?fieldId={fieldId}",
            arguments = listOf(navArgument("fieldId") {
                type = NavType.StringType
                defaultValue = ""
            }),
        ) { entry ->
            // Without a field id in the route, fall back to the currently selected K3 field.
            val fieldId = Uri.decode(entry.arguments?.getString("fieldId").orEmpty())
                .ifBlank { selection.k3Field?.id.orEmpty() }
            LightVirtualLandingScreen(
                repository = container.lightRepository,
                selectionStore = container.practicalSelectionStore,
                hasTheoryAccess = hasTheoryAccess,
                initialK3FieldId = fieldId,
                onBack = { navController.popBackStack() },
                onLightGroup = { fid ->
                    navController.navigate("light-group?fieldId=${Uri.encode(fid)}")
                },
                onLightVirtual = { fid ->
                    if (fid.isNotBlank()) {
                        // Runs only for a non-blank id, because the virtual route needs a fieldId
                        // path segment. The K3 purchase and K1 pay callbacks encode the payment in
                        // the route from PendingPayment.route() instead of setting the shared
                        // pendingPayment.
                        navController.navigate("light-virtual/${Uri.encode(fid)}")
                    }
                },
                onHome = onBack,
                onPurchaseK3 = { fid, lessonId ->
                    navController.navigate(PendingPayment("k3", lessonId, fid).route())
                },
                onPayK1 = { lessonId ->
                    navController.navigate(PendingPayment("k1", lessonId, "").route())
                },
                onCustomUpload = { provinceId, cityId, k3FieldId, k3FieldName ->
                    navController.navigate(
                        "light-custom-upload?provinceId=${Uri.encode(provinceId)}&cityId=${Uri.encode(cityId)}" +
                            "&fieldId=${Uri.encode(k3FieldId)}&fieldName=${Uri.encode(k3FieldName)}&tab=upload",
                    )
                },
            )
        }
        // fieldId is a required path segment, decoded here because callers pass it through
        // Uri.encode.
        composable(
            "light-virtual/{fieldId}",
            arguments = listOf(navArgument("fieldId") { type = NavType.StringType }),
        ) { entry ->
            val fieldId = Uri.decode(entry.arguments?.getString("fieldId").orEmpty())
            VirtualDrivingScreen(
                repository = container.lightRepository,
                cdnBaseUrl = container.config.cdnBaseUrl,
                initialFieldId = fieldId,
                hasTheoryAccess = hasTheoryAccess,
                onBack = { navController.popBackStack() },
                onHome = {
                    navController.navigate("light-landing?fieldId=${Uri.encode(fieldId)}") {
                        // Pops this virtual-driving entry before pushing the landing, so Home
                        // replaces it rather than stacking on it: [landing(A), virtual(A)] becomes
                        // [landing(A), landing(A)].
                        popUpTo("light-virtual/{fieldId}") { inclusive = true }
                    }
                },
            )
        }
        composable("study") { StudyScreen(container) }
        composable("intro") {
            // The scope is tied to this destination's composition, so a session refresh it starts
            // is cancelled when the intro leaves the graph.
            val scope = rememberCoroutineScope()
            IntroScreen(
                onDoMiniTheory = { subject ->
                    val payment = PendingPayment(subject)
                    if (hasTheoryAccess) {
                        navController.navigate(payment.route())
                    } else {
                        // The session refresh runs only when a session already exists; a
                        // signed-out user just goes to login.
                        if (session != null) {
                            scope.launch { container.session.ensureResolvedSession() }
                        }
                        // Set before navigating, so a payment destination reached after login can
                        // read it back through resolvePendingPayment.
                        pendingPayment = payment
                        navController.navigate("login")
                    }
                },
                surfaceExperienceUnlocked = true,
            )
        }
        composable("home") {
        }
        composable("login") {
            LoginScreen(
                container = container,
                onBack = { navController.popBackStack() },
            )
        }
        // Missing arguments fall back to subject "k1" and driver "c". onStart turns the voice
        // choice into the literal "voice" or "silent" segment that the exam route reads.
        composable("study/exam/{subject}/{driver}") { entry ->
            val subject = entry.arguments?.getString("subject") ?: "k1"
            val driver = entry.arguments?.getString("driver") ?: "c"
            ExamIntroScreen(
                theoryRepository = container.theoryRepository,
                key = PracticeKey(subject, driver),
                hasTheoryAccess = hasTheoryAccess,
                userJson = session?.userJson,
                onBack = { navController.popBackStack() },
                onStart = { voice ->
                    val voiceFlag = if (voice) "voice" else "silent"
                    navController.navigate("exam/${subject}/${driver}/$voiceFlag")
                },
            )
        }
        // Purchase goes to "payment/$subject" without setting pendingPayment, and starting from
        // this intro always opens the exam with voice off.
        composable("study/real-exam/{subject}/{driver}") { entry ->
            val subject = entry.arguments?.getString("subject") ?: "k1"
            val driver = entry.arguments?.getString("driver") ?: "c"
            RealExamIntroScreen(
                purchaseRepository = container.purchaseRepository,
                subject = subject,
                hasTheoryAccess = hasTheoryAccess,
                onBack = { navController.popBackStack() },
                onHome = onBack,
                onPurchase = {
                    navController.navigate("payment/$subject")
                },
                onStart = {
                    navController.navigate("exam/$subject/$driver/silent")
                },
            )
        }
        // paperId falls back to "random" when missing. The current selection is captured once and
        // handed both to requirePracticalSelection and to the SolveScreen it wraps.
        composable("study/solve/{subject}/{paperId}") { entry ->
            val paperId = entry.arguments?.getString("paperId") ?: "random"
            val subject = entry.arguments?.getString("subject") ?: "k1"
            val arguments = selection
            requirePracticalSelection(arguments, subject = subject, paperId = paperId) {
                // onWebmCross and onOpenPracticalPurchase pop the solve screen before navigating,
                // so their target replaces it and back skips the paper.
                SolveScreen(
                    selection = arguments,
                    ownerId = session?.userId,
                    paperId = paperId,
                    onBack = { navController.popBackStack() },
                    onSubOnlineVideo = { provinceId, cityId, fieldId, fieldName ->
                        navController.navigate("light-custom-upload?provinceId=${Uri.encode(provinceId)}&cityId=${Uri.encode(cityId)}&fieldId=${Uri.encode(fieldId)}&fieldName=${Uri.encode(fieldName)}&tab=upload")
                    },
                    onPurchaseCoursePackage = { provinceId, provinceName ->
                        navController.navigate(
                            "study-combo-detail?provinceId=${Uri.encode(provinceId)}&provinceName=${Uri.encode(provinceName)}",
                        )
                    },
                    onWebmCross = { selectedSubject ->
                        navController.popBackStack()
                        navController.navigate("study-webm/$selectedSubject")
                    },
                    onOpenK1Purchase = {
                        navController.navigate("payment/k1")
                    },
                    onOpenPracticalPurchase = {
                        navController.popBackStack()
                        navController.navigate("practical")
                    },
                )
            }
        }
        // Voice broadcast is on for any voice segment other than "silent", including "voice".
        // onOpenPaper pops the exam before pushing the paper, so back from the paper does not
        // return to the exam.
        composable("exam/{subject}/{driver}/{voice}") { entry ->
            val subject = entry.arguments?.getString("subject") ?: "k1"
            val driver = entry.arguments?.getString("driver") ?: "c"
            ExamScreen(
                container = container,
                subject = subject,
                driverType = driver,
                voiceBroadcast = entry.arguments?.getString("voice") != "silent",
                ownerId = session?.userId,
                onBack = { navController.popBackStack() },
                onOpenPaper = { paperId ->
                    navController.popBackStack()
                    navController.navigate("study/solve/$subject/$paperId")
                },
            )
        }
        // A missing reportId becomes an empty string rather than null.
        composable("study/review/{reportId}") { entry ->
            val reportId = entry.arguments?.getString("reportId").orEmpty()
            ReviewScreen(
                container = container,
                reportId = reportId,
                ownerId = session?.userId,
                onBack = { navController.popBackStack() },
                onOpenPaper = { paperId, subject ->
                    navController.navigate("study/solve/$subject/$paperId")
                },
            )
        }
        composable("wrong") {
            // Retry ids are packed into one comma-joined path segment, e.g. ["12","34"] becomes
            // "retry/12,34".
            WrongScreen(
                container = container,
                ownerId = session?.userId,
                onBack = { navController.popBackStack() },
                onRetry = { questionIds ->
                    navController.navigate("retry/${questionIds.joinToString(",")}")
                },
            )
        }
        composable("retry/{questionIds}") { entry ->
            val ids = entry.arguments?.getString("questionIds").orEmpty()
            // Blank pieces are dropped, so "12,,34" yields ["12","34"] and an empty argument
            // yields an empty list.
            val questionIds = ids.split(",").filter { it.isNotBlank() }
            RetryScreen(
                questionIds = questionIds,
                ownerId = session?.userId,
                onBack = { navController.popBackStack() },
            )
        }
        composable("veteran-history") {
            VeteranHistoryScreen(
                taskRepository = container.taskRepository,
                onBack = { navController.popBackStack() },
                onOpenPlan = { navController.navigate("veteran-plan") },
            )
        }
        composable("settings/sign-off") {
            val repository = container.purchaseRepository
            // Computed once on first composition and on the calling thread; any exception leaves
            // the initial bundle null.
            val initialBundle = remember {
                try {
                    repository.bundle()
                } catch (_: Exception) {
                    null
                }
            }
            val payState = remember { mutableStateOf(initialBundle) }
            // Reloads the bundle once on the IO dispatcher when this destination enters
            // composition; on failure the value falls back to the initial bundle.
            LaunchedEffect(Unit) {
                try {
                    payState.value = withContext(Dispatchers.IO) { repository.bundle() }
                } catch (_: Exception) {
                    payState.value = initialBundle
                }
            }
            SignOffScreen(
                onBack = { navController.popBackStack() },
                onOpenPayAgain = {
                    val bundle = payState.value ?: repository.bundle()
                    val first = bundle.plans.firstOrNull {
                        // Picks the first plan whose subject equals "k1" ignoring case or whose
                        // title contains either literal marker; otherwise the first plan. With no
                        // plans at all, the generic "payment/k1" route is used instead of a plan
                        // id.
                        it.subject.equals("k1", true) ||
                            it.title.contains("科目一") ||
                            it.title.contains("理论")
                    } ?: bundle.plans.firstOrNull()
                    if (first != null) {
                        navController.navigate(PendingPayment("k1", first.id).route())
                    } else {
                        navController.navigate("payment/k1")
                    }
                },
            )
        }
        composable(
            "practical-groups?city={city}&name={name}",
            arguments = listOf(
                navArgument("city") { type = NavType.StringType },
                navArgument("name") { type = NavType.StringType },
            ),
        ) { entry ->
            val name = entry.arguments?.getString("name").orEmpty()
            // Selecting a group encodes all three values into the course route, since group names
            // are free text.
            PracticalGroupListScreen(
                courseName = name,
                onBack = { navController.popBackStack() },
                onSelectGroup = { groupId, termId, groupName ->
                    navController.navigate(
                        "practical-course?id=${Uri.encode(groupId)}&termId=${Uri.encode(termId)}&name=${Uri.encode(groupName)}",
                    )
                },
            )
        }
        composable(
            "practical-course?id={id}&termId={termId}&name={name}",
            arguments = listOf(
                navArgument("id") { type = NavType.StringType },
                navArgument("termId") { type = NavType.StringType },
                navArgument("name") { type = NavType.StringType },
            ),
        ) { entry ->
            PracticalCourseCatalogScreen(
                courseName = entry.arguments?.getString("name").orEmpty(),
                onBack = { navController.popBackStack() },
                onStartPlayback = {
                    navController.navigate(practicalPlayback("practical-playback"))
                },
            )
        }
        // These two destinations take only a back callback or the container and need no route
        // arguments.
        composable("practical-playback") { PracticalVideoPlaybackScreen(onBack = { navController.popBackStack() }) }
        composable("settings/storage") { StorageScreen(container = container, onBack = { navController.popBackStack() }) }
        composable("composition/k1") {
            // The setter lets resolvePendingPayment update the shared pendingPayment from inside
            // this destination.
            val arguments = resolvePendingPayment(
                pendingPayment = pendingPayment,
                setPendingPayment = { pendingPayment = it },
                navController = navController,
            )
            // onPaid reads pendingPayment when clicked, so it sees any value the resolver stored
            // after this destination first composed.
            CompletionScreen(
                payment = arguments,
                onBack = { navController.popBackStack() },
                onPaid = {
                    completePendingPayment(pendingPayment, navController)
                },
            )
        }
        composable("payment/{subject}") {
            // Shares the pendingPayment resolution with "composition/k1", so both payment screens
            // work from the same stashed value.
            val arguments = resolvePendingPayment(
                pendingPayment = pendingPayment,
                setPendingPayment = { pendingPayment = it },
                navController = navController,
            )
            // As with the completion screen, onPaid reads the current shared payment at click time
            // and passes it with the controller to completePendingPayment.
            PaymentScreen(
                container = container,
                payment = arguments,
                onBack = { navController.popBackStack() },
                onPaid = {
                    completePendingPayment(pendingPayment, navController)
                },
            )
        }
    }
}
