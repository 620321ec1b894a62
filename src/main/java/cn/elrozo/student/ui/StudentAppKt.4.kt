package cn.elrozo.student.ui

import android.net.Uri
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import cn.elrozo.student.core.di.AppContainer
import cn.elrozo.student.data.practical.PracticalCatalogKind
import cn.elrozo.student.data.session.AuthSession
import cn.elrozo.student.ui.light.LightGroupScreen
import cn.elrozo.student.ui.practical.PracticalLessonsScreen
import cn.elrozo.student.ui.practical.PracticalCatalogScreen
import cn.elrozo.student.ui.practical.PracticalWebMode
import cn.elrozo.student.ui.practical.PracticalWebScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun NavGraphBuilder.practicalCatalogEntry(
    container: AppContainer,
    catalogFlag: Boolean,
    controller: NavHostController,
    onDismiss: () -> Unit,
) = composable(
    route = "practical-catalog/{subject}/{kind}",
) { entry ->
    // Only "k2" and "k3" are accepted; anything else falls back to "k2".
    val subject = entry.arguments?.getString("subject")?.takeIf { it == "k2" || it == "k3" } ?: "k2"
    // The parsed kind is taken as-is, including a null argument.
    val kind = PracticalCatalogKind.fromWire(entry.arguments?.getString("kind"))
    // Ids are URI-encoded so a slash inside an article id stays within one path segment.
    PracticalCatalogScreen(
        practicalRepository = container.practicalRepository,
        purchaseRepository = container.purchaseRepository,
        subject = subject,
        kind = kind,
        mediaBaseUrl = container.config.mediaBaseUrl,
        catalogEnabled = catalogFlag,
        onBack = { controller.popBackStack() },
        onDismiss = onDismiss,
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
    // The device id is passed even when the token is withheld for an inactive session. The field
    // id comes from the current K3 selection.
    PracticalWebScreen(
        h5BaseUrl = container.config.h5BaseUrl,
        // The token is only passed on while the session is still active.
        accessToken = session?.takeIf(::isActive)?.accessToken.orEmpty(),
        deviceId = session?.deviceId.orEmpty(),
        fieldId = selection.value.k3Field?.id.orEmpty(),
        mode = mode,
        onBack = { controller.popBackStack() },
    )
}

/**
 * Reading selection.value inside the destination lets the city and initial field follow later
 * selection changes. Field picks run in the given scope rather than in composition. Payments use
 * subject "k3".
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
        onPickField = { field -> scope.launch { selectFieldTask(container, field) } },
        onOpenLesson = { lessonId, fieldId ->
            controller.navigate("practical-lesson/${Uri.encode(lessonId)}/${Uri.encode(fieldId)}")
        },
        onPay = { lessonId, fieldId ->
            controller.navigate(PendingPayment(subject = "k3", lessonId = lessonId, fieldId = fieldId).route())
        },
    )
}

/**
 * Virtual groups with a non-blank id open "light-virtual"; every other case, including a virtual
 * group with a blank id, opens "light-landing". Video purchases go through PendingPayment with
 * subject "k1" and no field.
 */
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
    // A blank route argument falls back to the currently selected K3 field, so the screen still
    // opens on a field when the route carries none.
    val fieldId = requestedFieldId.ifBlank { selection.value.k3Field?.id.orEmpty() }
    // Set by the upload screen when it returns; cleared again once consumed.
    val uploadedFieldFlow = entry.savedStateHandle.getStateFlow("light_uploaded_field", "")
    // Collecting as state recomposes this entry when the upload screen writes the key, while this
    // entry stays on the back stack.
    val uploadedFieldId = uploadedFieldFlow.collectAsState().value
    LightGroupScreen(
        repository = container.lightRepository,
        preferences = container.lightPreferencesStore,
        practicalSelection = container.practicalSelectionStore,
        lightPackageEnabled = lightFlag,
        fallbackFieldId = fieldId,
        initialUploadedFieldId = uploadedFieldId,
        onUploadedFieldConsumed = { entry.savedStateHandle["light_uploaded_field"] = "" },
        onBack = { controller.popBackStack() },
        onOpenGroup = { targetFieldId, isVirtual ->
            if (isVirtual && targetFieldId.isNotBlank()) controller.navigate("light-virtual/${Uri.encode(targetFieldId)}")
            else controller.navigate("light-landing?fieldId=${Uri.encode(targetFieldId)}")
        },
        onUpload = { provinceId, cityId, provinceFieldId, fieldName, isMine ->
            val tab = if (isMine) "mine" else "upload"
            controller.navigate(
                "light-custom-upload?provinceId=${Uri.encode(provinceId)}&cityId=${Uri.encode(cityId)}&fieldId=${Uri.encode(provinceFieldId)}&fieldName=${Uri.encode(fieldName)}&tab=$tab",
            )
        },
        onDismiss = onDismiss,
        onBuyVideo = { lessonId ->
            controller.navigate(PendingPayment(subject = "k1", lessonId = lessonId, fieldId = "").route())
        },
    )
}
