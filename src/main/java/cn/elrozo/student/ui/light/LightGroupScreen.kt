/*
 * Renders the light practice page and sends every user action to one keyed LightGroupViewModel,
 * redrawing from its state flow. Audio and lifecycle are wired once in a DisposableEffect: the
 * player is attached to the view model, and only ON_PAUSE is forwarded. A field saved on the
 * upload screen comes back as a pipe-joined string in the saved state handle. It is split into
 * four parts, applied, and then cleared. The scrolling body picks one of four branches: loading,
 * error, empty bank, or the practice panels. Below it sit the voice-repair box, notices, entry
 * buttons, the picker sheet and two dialogs, each driven by its own state flag.
 */
package cn.elrozo.student.ui.light

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import cn.elrozo.student.data.light.LightGroupEngine
import cn.elrozo.student.data.light.LightGroupTheme
import cn.elrozo.student.data.light.LightJudgeStatus
import cn.elrozo.student.data.light.LightPreferencesStore
import cn.elrozo.student.data.light.LightRepository
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.data.practical.PracticalSelectionStore

/**
 * The light exam practice page (pages/light/index): field selector, dashboard, the ten groups,
 * the light switches, the voice prompt with timed judging, notices and the custom-bank entries.
 * The upload screen hands a freshly saved field back through this entry's saved state key
 * "light_uploaded_field" as "fieldId|fieldName|provinceId|cityId".
 */
@Composable
fun LightGroupScreen(
    repository: LightRepository,
    mediaBaseUrl: String,
    cdnBaseUrl: String,
    initialFieldId: String,
    selection: PracticalSelection,
    onBack: () -> Unit,
    onOpenCustomUpload: (fieldId: String, fieldName: String, provinceId: String, cityId: String) -> Unit,
    onOpenMyVideos: (fieldId: String, fieldName: String, provinceId: String, cityId: String) -> Unit,
    onLogin: () -> Unit,
    isLoggedIn: Boolean,
) {
    val context = LocalContext.current
    // Both stores sit on process-wide DataStore files, so these instances share the app's data.
    val preferencesStore = remember(context) { LightPreferencesStore(context.applicationContext) }
    // Built from the application context like the preferences store, and remembered per context so
    // that recomposition does not create new store objects.
    val selectionStore = remember(context) { PracticalSelectionStore(context.applicationContext) }
    // A blank route argument makes the view model fall back to the stored k3 field itself, so the
    // key does not change when the selection arrives.
    val viewModel: LightGroupViewModel = viewModel(
        key = "light-group-$initialFieldId",
        factory = LightGroupViewModel.factory(repository, preferencesStore, selectionStore, initialFieldId),
    )
    // Each emission from the view model's state flow recomposes the page, so every panel below
    // reads one consistent snapshot.
    val state by viewModel.state.collectAsState()
    // The palette is derived from the theme on every recomposition, so toggleTheme recolours the
    // whole page with no extra state.
    val palette = LightGroupPalette.of(state.theme)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered per context, so the same player instance survives recomposition and is the one
    // handed to the view model.
    val audioPlayer = remember(context) { LightAudioPlayer(context) }
    // The effect is keyed on the lifecycle owner and the player, so a new owner or a new player
    // re-runs the attach and the observer registration.
    DisposableEffect(lifecycleOwner, audioPlayer) {
        viewModel.attachAudioPlayer(audioPlayer)
        // Only ON_PAUSE reaches the view model; resume, stop and destroy events are ignored here.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) viewModel.onHostPause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // A DisposableEffect block must return the result that runs on dispose, and this call
        // builds it from the owner, observer, view model and player set up above.
        GroupScreenDisposable(lifecycleOwner, observer, viewModel, audioPlayer)
    }

    // The upload screen writes the saved field into this back stack entry before popping back.
    val entry = LocalViewModelStoreOwner.current as? NavBackStackEntry
    // When the store owner is not a NavBackStackEntry, or nothing has been written, the value is
    // the empty default and the effect below does nothing.
    val uploadedField = entry?.savedStateHandle?.getStateFlow("light_uploaded_field", "")?.collectAsState()?.value.orEmpty()
    // The effect is keyed on the raw string, so it runs once per distinct handoff value.
    LaunchedEffect(uploadedField) {
        if (uploadedField.isNotBlank()) {
            // For example, "12|Hall A|3|7" yields fieldId 12, fieldName Hall A, provinceId 3 and
            // cityId 7. A shorter string fills its missing trailing parts with empty strings.
            val parts = uploadedField.split("|")
            viewModel.applyUploadedField(
                fieldId = parts.getOrElse(0) { "" },
                fieldName = parts.getOrElse(1) { "" },
                provinceId = parts.getOrElse(2) { "" },
                cityId = parts.getOrElse(3) { "" },
            )
            // Clearing the key back to empty stops the same field from being reapplied on
            // recreation. It also makes an identical later handoff count as a new key value.
            entry?.savedStateHandle?.set("light_uploaded_field", "")
        }
    }

    val selector = state.fieldSelector
    // Uploading needs a login; without one, only onLogin is called and no field data leaves the
    // page.
    val openUpload: () -> Unit = {
        if (isLoggedIn) {
            // When the selector's full name is exactly the placeholder "考场", an empty name is
            // passed instead, so the upload screen never receives the placeholder as a real field
            // name.
            onOpenCustomUpload(selector.selectedFieldId, selector.selectedFieldFullName.takeIf { it != "考场" }.orEmpty(), selector.selectedProvinceId, selector.selectedCityId)
        } else {
            onLogin()
        }
    }
    // Unlike openUpload, this handler does not check isLoggedIn.
    val openMine: () -> Unit = {
        onOpenMyVideos(selector.selectedFieldId, selector.selectedFieldFullName.takeIf { it != "考场" }.orEmpty(), selector.selectedProvinceId, selector.selectedCityId)
    }

    // System back goes to the same onBack as the arrow in the top bar.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.pageBg)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Text("‹", color = palette.title, fontSize = 28.sp)
            }
            Text(
                text = "灯光模拟",
                modifier = Modifier.weight(1f),
                color = palette.title,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            // The label names the theme the tap will switch to, so the dark theme shows "浅色".
            TextButton(onClick = viewModel::toggleTheme) {
                Text(
                    text = if (state.theme == LightGroupTheme.Dark) "浅色" else "深色",
                    color = palette.subLabel,
                    fontSize = 13.sp,
                )
            }
        }
        // Tapping the bar calls openFieldPicker with the step the bar reports, so the sheet can
        // open directly on province, city or field.
        LightFieldSelectorBar(
            state = selector,
            textColor = palette.title,
            arrowColor = palette.subLabel,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            fontSize = 13.sp,
            onOpenStep = viewModel::openFieldPicker,
        )

        // weight(1f) gives the scrolling body the height left below the bar and the selector, so
        // those two stay fixed while the body scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Branch order sets priority: loading hides any error or empty message, and an error
            // hides the empty message.
            when {
                state.isLoading -> Box(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = palette.badgeActive)
                }

                state.error != null -> GroupMessageBox(
                    message = state.error.orEmpty(),
                    actionLabel = "重试",
                    palette = palette,
                    onAction = viewModel::retry,
                )

                // The action depends on whether a field is chosen. With no field it opens the
                // picker at the Province step; otherwise it starts the login-guarded upload.
                state.emptyMessage != null -> GroupMessageBox(
                    message = state.emptyMessage.orEmpty(),
                    actionLabel = if (selector.selectedFieldId.isBlank()) "选择考场" else "拍照上传本考场灯光规则",
                    palette = palette,
                    onAction = {
                        if (selector.selectedFieldId.isBlank()) viewModel.openFieldPicker(LightFieldPickerStep.Province) else openUpload()
                    },
                )

                else -> {
                    // The dashboard and the switch panel both read panelValue, so a toggle shows
                    // on both at once.
                    CarLightDashboard(
                        selected = state.panelValue,
                        alternationPulse = state.alternationPulse,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    CurrentQuestionBox(state = state, palette = palette)
                    // The hazard switch state is derived from LIGHT_HAZARD being a member of
                    // panelValue, not stored separately.
                    LightSwitchPanel(
                        selectedValues = state.panelValue,
                        hazardOn = LightGroupEngine.LIGHT_HAZARD in state.panelValue,
                        palette = palette,
                        onToggle = viewModel::onLightToggle,
                        onAlternationPress = viewModel::onAlternationPress,
                        onAlternationRelease = viewModel::onAlternationRelease,
                    )
                    Text(
                        text = "选择灯光组开始练习",
                        color = palette.title,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    LightGroupPicker(
                        groups = state.groups,
                        currentGroupId = state.currentGroupId,
                        palette = palette,
                        onSelect = viewModel::selectGroup,
                    )
                }
            }

            // Questions without a voice address can be repaired for the whole field.
            if (state.missingVoiceCount > 0 || state.repairMessage != null) {
                // The box also shows when only repairMessage is set, so a repair result stays
                // visible after the missing count drops to zero.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(palette.boxBg)
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (state.missingVoiceCount > 0) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "当前考场有 ${state.missingVoiceCount} 道题缺少语音",
                                modifier = Modifier.weight(1f),
                                color = palette.label,
                                fontSize = 13.sp,
                            )
                            // The button is disabled while isRepairingVoice is true, so it cannot
                            // be tapped again until the repair ends.
                            TextButton(
                                onClick = viewModel::repairMissingVoices,
                                enabled = !state.isRepairingVoice,
                            ) {
                                Text(if (state.isRepairingVoice) "补齐中…" else "补齐语音", fontSize = 13.sp)
                            }
                        }
                    }
                    state.repairMessage?.let { message ->
                        Text(text = message, color = palette.subLabel, fontSize = 12.sp)
                    }
                }
            }

            // The whole notice block is omitted when there are no lines, including its heading.
            if (state.noticeLines.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(palette.boxBg)
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text("考场须知", color = palette.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    state.noticeLines.forEach { line ->
                        Text(text = line, color = palette.label, fontSize = 13.sp, lineHeight = 19.sp)
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                GroupEntryButton("拍照上传灯光规则", palette, Modifier.weight(1f), openUpload)
                GroupEntryButton("我的题库", palette, Modifier.weight(1f), openMine)
            }
            Spacer(Modifier.height(12.dp))
        }
    }

    // The sheet is composed in every state and receives the selector state and every picker
    // callback. Its photo-upload action goes through the same login check as the buttons.
    LightFieldPickerSheet(
        state = selector,
        onDismiss = viewModel::closeFieldPicker,
        onSelectProvince = viewModel::selectProvince,
        onSelectCity = viewModel::selectCity,
        onSelectField = viewModel::selectField,
        onSwitchStep = viewModel::openFieldPicker,
        onPhotoUpload = openUpload,
    )

    // The confirm button dismisses the dialog before openUpload, so the flag is cleared even if
    // navigation or onLogin follows.
    if (state.showEmptyFieldDialog) {
        AlertDialog(
            onDismissRequest = viewModel::dismissEmptyFieldDialog,
            title = { Text("暂无灯光题库") },
            text = { Text("当前考场暂未收录灯光题库，可以拍照上传考场的灯光规则，生成我的题库后练习。") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.dismissEmptyFieldDialog()
                    openUpload()
                }) { Text("去上传") }
            },
            dismissButton = {
                TextButton(onClick = viewModel::dismissEmptyFieldDialog) { Text("知道了") }
            },
        )
    }

    // The counts shown come from the view model's finish fields, and both the outside tap and the
    // button dismiss the dialog the same way.
    if (state.finishConvertVisible) {
        AlertDialog(
            onDismissRequest = viewModel::dismissFinishConvert,
            title = { Text("本组练习完成") },
            text = { Text("共 ${state.finishTotalCount} 题，答对 ${state.finishCorrectCount} 题") },
            confirmButton = {
                TextButton(onClick = viewModel::dismissFinishConvert) { Text("知道了") }
            },
        )
    }
}

/**
 * The playing question: its number, its title and, once judged, the result with the standard
 * answer and the picked lights.
 */
@Composable
private fun CurrentQuestionBox(state: LightGroupUiState, palette: LightGroupPalette) {
    // The group is looked up by currentGroupId and the question by the step index. A missing group
    // or an out-of-range step gives null, which falls through to the prompt text.
    val group = state.groups.firstOrNull { it.id == state.currentGroupId }
    val question = group?.questions?.getOrNull(state.step)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(palette.boxBg)
            .border(1.dp, palette.boxBorder, RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // return@Column leaves only the column's content lambda, so the box still draws with just
        // the prompt line.
        if (!state.playing || question == null) {
            Text(
                text = "听语音播报，在规定时间内打开对应灯光",
                color = palette.subLabel,
                fontSize = 13.sp,
            )
            return@Column
        }
        // step is zero-based, so step 0 with totalSteps 5 reads "第 1/5 题".
        Text(
            text = "${group.label}  第 ${state.step + 1}/${state.totalSteps} 题",
            color = palette.subLabel,
            fontSize = 12.sp,
        )
        Text(
            text = question.title,
            color = palette.title,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 21.sp,
        )
        // The verdict lines appear only while resultPopup is set. Correct is green; Timeout and
        // every other status share the red colour.
        state.resultPopup?.let { popup ->
            val correct = popup.status == LightJudgeStatus.Correct
            Text(
                text = when (popup.status) {
                    LightJudgeStatus.Correct -> "回答正确"
                    LightJudgeStatus.Timeout -> "操作超时"
                    else -> "回答错误"
                },
                color = if (correct) Color(0xFF0FA877) else Color(0xFFF63139),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(text = "正确答案：${popup.answerText}", color = palette.label, fontSize = 13.sp)
            Text(text = "您的操作：${popup.pickedText}", color = palette.label, fontSize = 13.sp)
        }
    }
}

/**
 * A centred message with one action, shared by the error branch (retry) and the empty-bank branch
 * (picker or upload).
 */
@Composable
private fun GroupMessageBox(
    message: String,
    actionLabel: String,
    palette: LightGroupPalette,
    onAction: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 200.dp)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(text = message, color = palette.label, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        TextButton(onClick = onAction) {
            Text(actionLabel, color = palette.badgeActive, fontSize = 14.sp)
        }
    }
}

/**
 * A corner radius of 21dp is half the 42dp height, which gives the button fully round ends.
 */
@Composable
private fun GroupEntryButton(
    text: String,
    palette: LightGroupPalette,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(palette.cardBg)
            .border(1.dp, palette.cardBorder, RoundedCornerShape(21.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = palette.label, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
