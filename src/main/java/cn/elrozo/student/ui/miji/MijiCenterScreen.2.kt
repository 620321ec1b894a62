package cn.elrozo.student.ui.miji

import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import cn.elrozo.student.data.miji.MijiRepository
import cn.elrozo.student.data.miji.StudentMijiBundle
import cn.elrozo.student.data.miji.StudentMijiCard
import cn.elrozo.student.data.miji.StudentMijiCatalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// -------- 状态读写辅助 --------
private fun readSelectedCar(state: MutableState<String>): String = state.value
private fun readSelectedStageCode(state: MutableState<String>): String = state.value
private fun readShowActivationModal(state: MutableState<Boolean>): Boolean = state.value
private fun readDetectedClipToken(state: MutableState<String?>): String? = state.value
private fun readLoading(state: MutableState<Boolean>): Boolean = state.value
private fun readInputCode(state: MutableState<String>): String = state.value
private fun readRedeeming(state: MutableState<Boolean>): Boolean = state.value
private fun readErrorMsg(state: MutableState<String>): String = state.value
private fun readCatalog(state: MutableState<StudentMijiCatalog?>): StudentMijiCatalog? = state.value
private fun readCard(state: MutableState<StudentMijiCard?>): StudentMijiCard? = state.value
private fun readViewingPdf(state: MutableState<ViewingMijiPdf?>): ViewingMijiPdf? = state.value
private fun setSelectedCar(state: MutableState<String>, value: String) { state.value = value }
private fun setSelectedStageCode(state: MutableState<String>, value: String) { state.value = value }
private fun setShowActivationModal(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setDetectedClipToken(state: MutableState<String?>, value: String?) { state.value = value }
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setInputCode(state: MutableState<String>, value: String) { state.value = value }
private fun setRedeeming(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setErrorMsg(state: MutableState<String>, value: String) { state.value = value }
private fun setCatalog(state: MutableState<StudentMijiCatalog?>, value: StudentMijiCatalog?) { state.value = value }
private fun setCard(state: MutableState<StudentMijiCard?>, value: StudentMijiCard?) { state.value = value }
private fun setViewingPdf(state: MutableState<ViewingMijiPdf?>, value: ViewingMijiPdf?) { state.value = value }

private fun reload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    repository: MijiRepository,
    catalog: MutableState<StudentMijiCatalog?>,
    car: String
) {
    // Each call starts its own coroutine, so overlapping reloads finish in any order and the last
    // one to finish sets the catalog.
    scope.launch {
        setLoading(loading, true)
        // The old error is cleared before the request, so a stale message is not shown during the
        // new load.
        setErrorMsg(errorMsg, "")
        runCatching { repository.loadCatalog(car) }
            .onSuccess {
                setCatalog(catalog, it)
                setLoading(loading, false)
            }
            .onFailure {
                // On failure the previous catalog stays in place; only the error and loading flag
                // change.
                setLoading(loading, false)
                setErrorMsg(errorMsg, it.message ?: "秘籍目录加载失败")
            }
    }
}

private fun doRedeem(
    authed: Boolean,
    context: Context,
    goLogin: () -> Unit,
    scope: CoroutineScope,
    showActivationModal: MutableState<Boolean>,
    redeeming: MutableState<Boolean>,
    repository: MijiRepository,
    detectedClipToken: MutableState<String?>,
    inputCode: MutableState<String>,
    selectedStageCode: MutableState<String>,
    selectedCar: MutableState<String>,
    loading: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    catalog: MutableState<StudentMijiCatalog?>,
    code: String,
    /**
     * 是否在兑换成功后自动关闭激活弹窗。默认 true。
     */
    closeModalOnSuccess: Boolean = true,
) {
    // Without login the code is not checked; the modal closes before routing to login.
    if (!authed) {
        setShowActivationModal(showActivationModal, false)
        Toast.makeText(context, "请先登录后激活并绑定秘籍权益", Toast.LENGTH_SHORT).show()
        goLogin()
        return
    }
    val trimmed = code.trim()
    // Blank codes and a second call while a redeem is still marked as running are dropped
    // silently, so repeated taps send no duplicate request.
    if (trimmed.isBlank() || readRedeeming(redeeming)) return
    scope.launch {
        setRedeeming(redeeming, true)
        runCatching { repository.redeem(trimmed) }
            .onSuccess { result ->
                Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                if (result.success) {
                    setDetectedClipToken(detectedClipToken, null)
                    if (closeModalOnSuccess) {
                        setShowActivationModal(showActivationModal, false)
                    }
                    setInputCode(inputCode, "")
                    // 把服务端返回的车型/科目应用到 tab
                    if (result.stage in setOf("pre", "k1", "k2", "k3", "k4")) {
                        setSelectedStageCode(selectedStageCode, result.stage)
                    }
                    if (result.carType in setOf("small", "truck", "moto")) {
                        setSelectedCar(selectedCar, result.carType)
                    }
                    // The car is read back after the possible update above, so the catalog reloads
                    // for the car type the server returned, not the earlier tab.
                    reload(scope, loading, errorMsg, repository, catalog, readSelectedCar(selectedCar))
                }
            }
            .onFailure {
                Toast.makeText(context, it.message ?: "密钥验证失败", Toast.LENGTH_SHORT).show()
            }
        // Reached after both success and failure, because runCatching turns the request's
        // exception into a value; the redeeming flag is always cleared here.
        setRedeeming(redeeming, false)
    }
}

// -------- 点击回调辅助 --------
private fun onCarSelected(value: String, selectedCarState: MutableState<String>) {
    setSelectedCar(selectedCarState, value)
}

private fun onBundleClick(
    bundle: StudentMijiBundle,
    unlocked: Boolean,
    switchStageFn: (String) -> Unit,
    openActivationFn: () -> Unit,
    viewingPdfState: MutableState<ViewingMijiPdf?>
) {
    // bundle.unlocked is checked per bundle, while the unlocked argument is the overall state. An
    // unlocked bundle with a blank URL falls through to the stage switch instead of opening a PDF.
    if (bundle.unlocked && bundle.url.isNotBlank()) {
        // 解锁且有 URL → 打开 PDF
        setViewingPdf(viewingPdfState, ViewingMijiPdf(title = bundle.title, url = bundle.url))
    } else if (unlocked) {
        // 否则切到科目三
        switchStageFn("k3")
    } else {
        openActivationFn()
    }
}

private fun onNotUnlockedClick(
    authed: Boolean,
    switchStageFn: (String) -> Unit,
    goLoginFn: () -> Unit,
    showActivationModalState: MutableState<Boolean>
) {
    // 弹窗先关闭，再路由
    setShowActivationModal(showActivationModalState, false)
    if (authed) {
        // 已登录 → 切到科目二
        switchStageFn("k2")
    } else {
        goLoginFn()
    }
}

/**
 * Returns null when there is no clipboard service or clip, or when reading throws. Only the first
 * clip item is read.
 */
private fun readClipboardTextSafe(context: Context): String? = runCatching {
    val cm = context.getSystemService(ClipboardManager::class.java) ?: return@runCatching null
    if (!cm.hasPrimaryClip()) return@runCatching null
    cm.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()
}.getOrNull()
