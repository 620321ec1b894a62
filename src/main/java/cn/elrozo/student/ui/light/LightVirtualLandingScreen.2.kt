package cn.elrozo.student.ui.light

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private fun isPendingUnlock(pendingUnlockCheck: MutableState<Boolean>) = pendingUnlockCheck.value

private fun setPendingUnlock(
    pendingUnlockCheck: MutableState<Boolean>,
    value: Boolean,
) {
    pendingUnlockCheck.value = value
}

private fun DisposableEffectScope.observeLifecycle(
    lifecycleOwner: LifecycleOwner,
    autoNavigateAfterPurchase: Boolean,
    model: LightVirtualLandingViewModel,
    pendingUnlockCheck: MutableState<Boolean>,
    onNavigateToExam: (String) -> Unit,
): DisposableEffectResult {
    val observer =
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // If auto-navigation is off, the pending flag stays set and every resume only
                // refreshes the current info.
                if (isPendingUnlock(pendingUnlockCheck) && autoNavigateAfterPurchase) {
                    // The flag is cleared before polling starts, so a later resume refreshes
                    // instead of starting a second poll.
                    setPendingUnlock(pendingUnlockCheck, false)
                    model.pollUnlockAfterPayment(autoNavigateOnAccess = true) { fieldId ->
                        onNavigateToExam(fieldId)
                    }
                } else {
                    model.refreshCurrentInfo()
                }
            }
        }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps a dead effect from calling the model or navigating on
    // later resumes.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

private fun onPrimaryAction(
    showFieldSelector: Boolean,
    onNavigateToExam: (String) -> Unit,
    model: LightVirtualLandingViewModel,
    closeBuyOnSuccess: Boolean,
    uiState: State<LightVirtualLandingUiState>,
) {
    // Without the field selector, the primary action opens the buy sheet instead of navigating.
    if (showFieldSelector) {
        onNavigateToExam(uiStateOf(uiState).fieldId)
    } else {
        model.openBuySheet(closeBuyOnSuccess)
    }
}

private fun onFieldClick(
    onNavigateToExam: (String) -> Unit,
    uiState: State<LightVirtualLandingUiState>,
) {
    onNavigateToExam(uiStateOf(uiState).fieldId)
}

private fun onSelectorConfirm(
    showSelector: Boolean,
    onConfirmSelector: (String, String, String, String) -> Unit,
    onCancelSelector: () -> Unit,
    uiState: State<LightVirtualLandingUiState>,
) {
    // With the selector hidden, confirming acts as a cancel.
    if (showSelector) {
        val selector = uiStateOf(uiState).fieldSelector
        onConfirmSelector(
            selector.selectedProvinceId,
            selector.selectedCityId,
            selector.selectedFieldId,
            // The generic "考场" label counts as no chosen field name.
            selector.selectedFieldFullName.takeIf { it != "考场" }.orEmpty(),
        )
    } else {
        onCancelSelector()
    }
}
