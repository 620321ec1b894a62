/*
 * Builds the tip text and action button for the light virtual landing screen, and holds the
 * handlers that run after a field is picked or a purchase is confirmed. The tip and the button
 * test the same condition: the state has no lesson but has a non-blank field id. In that case the
 * tip asks the user to upload the exam sheet, and the button routes on to field selection. The
 * other helpers branch on the study-guide flags: they either start the plain TTS flow or raise the
 * success dialog and open a lesson.
 */
package cn.elrozo.student.ui.light

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.elrozo.student.data.light.LightInfo

/**
 * The fixed upload prompt replaces tipText only when hasLesson is false and fieldId is non-blank;
 * every other state shows tipText.
 */
@Composable
private fun LightVirtualLandingTip(
    state: State<LightVirtualLandingUiState>,
    tipText: String,
) {
    Text(
        text = if (!state.value.hasLesson && !state.value.fieldId.isBlank()) {
            "当前考场暂未开通 3D 灯光课程。拍照上传本考场灯光考试表，即可免费使用本考场真实语音模拟练习！"
        } else tipText,
    )
}

@Composable
private fun LightVirtualLandingActions(
    model: LightVirtualLandingViewModel,
    state: State<LightVirtualLandingUiState>,
    openFieldWorkbenchFromStudyGuide: Boolean,
    onFieldSelectorConfirmed: (provinceId: String, cityId: String, fieldId: String, fieldName: String) -> Unit,
    onOpenFieldSelectorForCreate: () -> Unit,
) {
    // This repeats the tip's condition, so the button always matches the text above it.
    if (!state.value.hasLesson && !state.value.fieldId.isBlank()) {
        TextButton(
            onClick = remember(
                model,
                openFieldWorkbenchFromStudyGuide,
                state,
                onFieldSelectorConfirmed,
                onOpenFieldSelectorForCreate,
            ) {
                {
                    model.dismissAlert()
                    if (openFieldWorkbenchFromStudyGuide) {
                        val selector = state.value.fieldSelector
                        onFieldSelectorConfirmed(
                            selector.selectedProvinceId,
                            selector.selectedCityId,
                            selector.selectedFieldId,
                            // The bare "考场" label is passed on as an empty name.
                            selector.selectedFieldFullName.takeIf { it != "考场" }.orEmpty(),
                        )
                    } else {
                        onOpenFieldSelectorForCreate()
                    }
                }
            },
        ) {
            Text("拍照上传本考场灯光考试表 （免费使用本考场真实语音模拟练习）")
        }
    } else {
        TextButton(
            onClick = remember(model) { model::dismissAlert },
        ) {
            Text("点我切换考场（免费使用本考场真实语音模拟练习）")
        }
    }
}

/**
 * This follows the same branching as the upload button's click, but it does not dismiss the alert
 * first.
 */
private fun onFieldSelectorConfirmed(
    openFieldWorkbenchFromStudyGuide: Boolean,
    onFieldSelectorConfirmed: (provinceId: String, cityId: String, fieldId: String, fieldName: String) -> Unit,
    onOpenFieldSelectorForCreate: () -> Unit,
    state: State<LightVirtualLandingUiState>,
) {
    if (openFieldWorkbenchFromStudyGuide) {
        val selector = state.value.fieldSelector
        onFieldSelectorConfirmed(
            selector.selectedProvinceId,
            selector.selectedCityId,
            selector.selectedFieldId,
            // The bare "考场" label is passed on as an empty name.
            selector.selectedFieldFullName.takeIf { it != "考场" }.orEmpty(),
        )
    } else {
        onOpenFieldSelectorForCreate()
    }
}

/**
 * Inside the study guide, a blank allVipLessonId closes the sheet and does nothing else, with no
 * dialog and no navigation.
 */
private fun onAllVipConfirmed(
    model: LightVirtualLandingViewModel,
    openLessonFromStudyGuide: Boolean,
    startPlainTtsFlow: () -> Unit,
    lightInfo: LightInfo,
    onOpenLessonDetail: (String) -> Unit,
    showSuccessDialog: MutableState<Boolean>,
) {
    model.dismissBuySheet()
    if (!openLessonFromStudyGuide) {
        startPlainTtsFlow()
    } else if (lightInfo.allVipLessonId.isNotBlank()) {
        showSuccessDialog.value = true
        onOpenLessonDetail(lightInfo.allVipLessonId)
    }
}

/**
 * Unlike the all-VIP handler, this never checks the lesson id. It opens the detail with the
 * state's fieldId and lightInfo.lessonId, even if either is blank.
 */
private fun onBuyConfirmed(
    model: LightVirtualLandingViewModel,
    openLessonFromStudyGuide: Boolean,
    startPlainTtsFlow: () -> Unit,
    onOpenLessonDetail: (String, String) -> Unit,
    lightInfo: LightInfo,
    showSuccessDialog: MutableState<Boolean>,
    state: State<LightVirtualLandingUiState>,
) {
    model.dismissBuySheet()
    if (!openLessonFromStudyGuide) {
        startPlainTtsFlow()
    } else {
        showSuccessDialog.value = true
        onOpenLessonDetail(state.value.fieldId, lightInfo.lessonId)
    }
}
