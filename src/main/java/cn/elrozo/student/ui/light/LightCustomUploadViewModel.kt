/*
 * Drives a screen where the user picks a province, city and exam field (or types a field name),
 * uploads one image for recognition into an editable draft, edits and saves that draft as a custom
 * bank, and lists or deletes their own banks. All screen data lives in one MutableStateFlow of
 * LightCustomUploadUiState, and each action replaces it through update with a modified copy. On
 * creation, initialize checks the seed IDs against fetched lists. Picker choices cascade province
 * to city to field, and each choice clears the lists below it. analyzeSelectedImages fills the
 * draft and edit fields, saveAndGenerate sends the edited items, and backToUploadStep drops the
 * draft. Repository calls run in viewModelScope, and their failures become error strings or empty
 * defaults.
 */
package cn.elrozo.student.ui.light

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.light.LightCity
import cn.elrozo.student.data.light.LightEditableItem
import cn.elrozo.student.data.light.LightFieldOption
import cn.elrozo.student.data.light.LightGroupEngine
import cn.elrozo.student.data.light.LightProvince
import cn.elrozo.student.data.light.LightRepository
import cn.elrozo.student.data.light.LightSaveResult
import cn.elrozo.student.data.light.LightUploadQuota
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The seed IDs and name are read only when building the first state and in initialize; nothing
 * reads them after that. initialTab sets the starting tab.
 */
internal class LightCustomUploadViewModel(
    private val repository: LightRepository,
    private val seedProvinceId: String,
    private val seedCityId: String,
    private val seedFieldId: String,
    private val seedFieldName: String,
    initialTab: LightUploadTab,
) : ViewModel() {
    /**
     * Manual mode starts on when only a name is seeded, for example seedFieldId "" with
     * seedFieldName "X". initialize recomputes this flag once the field list has been checked.
     */
    private val mutableState = MutableStateFlow(
        LightCustomUploadUiState(
            activeTab = initialTab,
            manualFieldMode = seedFieldId.isBlank() && seedFieldName.isNotBlank(),
            customFieldName = seedFieldName,
        ),
    )
    /**
     * Read-only view for the UI; every change goes through mutableState.
     */
    val state: StateFlow<LightCustomUploadUiState> = mutableState.asStateFlow()

    init {
        // Starts network loading as soon as the ViewModel is built, before the UI has called
        // anything.
        initialize()
    }

    fun switchTab(tab: LightUploadTab) {
        mutableState.update { it.copy(activeTab = tab) }
        // Each switch to the Mine tab reloads the bank list, even if it was loaded before.
        if (tab == LightUploadTab.Mine) loadMyBanks()
    }

    fun openPicker(step: LightFieldPickerStep) {
        mutableState.update {
            it.copy(fieldSelector = it.fieldSelector.copy(activeStep = step))
        }
        // Read after the update, so the snapshot already carries the new activeStep. Lists are
        // fetched only when empty, so a reopened picker reuses what it loaded before.
        val selector = state.value.fieldSelector
        // The when has no else. A step whose parent is not chosen, or whose list is already
        // filled, only changes activeStep and starts no request.
        when {
            step == LightFieldPickerStep.Province && selector.provinces.isEmpty() ->
                viewModelScope.launch { loadProvinces() }

            step == LightFieldPickerStep.City &&
                selector.selectedProvinceId.isNotBlank() &&
                selector.cities.isEmpty() ->
                viewModelScope.launch { loadCities(selector.selectedProvinceId) }

            step == LightFieldPickerStep.Field &&
                selector.selectedCityId.isNotBlank() &&
                selector.fields.isEmpty() ->
                viewModelScope.launch {
                    // The IDs come from the snapshot taken above, so the request uses the
                    // selection as it was when the picker opened.
                    loadFields(selector.selectedCityId, selector.selectedProvinceId)
                }
        }
    }

    /**
     * Only hides the picker; the selections and loaded lists stay as they are.
     */
    fun closePicker() {
        mutableState.update {
            it.copy(fieldSelector = it.fieldSelector.copy(activeStep = null))
        }
    }

    /**
     * Choosing a province clears the city and field lists and selections, then moves on to the
     * City step. isLoadingOptions is set here, before the request starts, and loadCities clears
     * it. fallbackFieldTag and fallbackFieldName are not touched.
     */
    fun selectProvince(province: LightProvince) {
        mutableState.update {
            it.copy(
                fieldSelector = it.fieldSelector.copy(
                    cities = emptyList(),
                    fields = emptyList(),
                    selectedProvinceId = province.id,
                    selectedCityId = "",
                    selectedFieldId = "",
                    activeStep = LightFieldPickerStep.City,
                    isLoadingOptions = true,
                ),
                analyzeError = null,
            )
        }
        viewModelScope.launch { loadCities(province.id) }
    }

    fun selectCity(city: LightCity) {
        // Read before the update; this update does not change selectedProvinceId, so the value
        // passed to loadFields matches the state.
        val provinceId = state.value.fieldSelector.selectedProvinceId
        mutableState.update {
            it.copy(
                fieldSelector = it.fieldSelector.copy(
                    fields = emptyList(),
                    selectedCityId = city.id,
                    selectedFieldId = "",
                    activeStep = LightFieldPickerStep.Field,
                    isLoadingOptions = true,
                ),
                analyzeError = null,
            )
        }
        // loadFields clears isLoadingOptions when it finishes, whether the request succeeds or
        // fails.
        viewModelScope.launch { loadFields(city.id, provinceId) }
    }

    /**
     * Closes the picker and leaves manual mode. The chosen name is copied into customFieldName, so
     * switching to manual mode later starts from that name.
     */
    fun selectField(field: LightFieldOption) {
        mutableState.update {
            it.copy(
                fieldSelector = it.fieldSelector.copy(
                    selectedFieldId = field.id,
                    fallbackFieldTag = field.tag,
                    fallbackFieldName = field.name,
                    activeStep = null,
                ),
                manualFieldMode = false,
                customFieldName = field.name,
                analyzeError = null,
            )
        }
    }

    /**
     * Turning manual mode on clears selectedFieldId. Turning it off leaves the selector as it is,
     * so no field is selected again until the user picks one.
     */
    fun toggleManualFieldMode(enabled: Boolean) {
        mutableState.update {
            it.copy(
                manualFieldMode = enabled,
                fieldSelector = if (enabled) {
                    it.fieldSelector.copy(
                        selectedFieldId = "",
                        activeStep = null,
                    )
                } else {
                    it.fieldSelector
                },
                analyzeError = null,
            )
        }
    }

    fun updateCustomFieldName(value: String) {
        // The name is cut to at most 100 characters.
        mutableState.update { it.copy(customFieldName = value.take(100), analyzeError = null) }
    }

    /** 只保留最后选中的一张图，新图覆盖旧图 */
    fun addImages(uris: List<Uri>) {
        // An empty list changes nothing. For [a, b, c], only c is kept.
        val picked = uris.lastOrNull() ?: return
        mutableState.update { it.copy(selectedUris = listOf(picked), analyzeError = null) }
    }

    fun removeImage(index: Int) {
        mutableState.update {
            // An index outside the list returns the same state, so nothing changes.
            if (index !in it.selectedUris.indices) return@update it
            it.copy(
                selectedUris = it.selectedUris.toMutableList().also { uris -> uris.removeAt(index) },
                analyzeError = null,
            )
        }
    }

    /**
     * Works from a single snapshot, so edits made after this call do not reach the request.
     */
    fun analyzeSelectedImages(context: Context) {
        val snapshot = state.value
        // Nothing happens when the snapshot's canAnalyze is false; no flag is set and no request
        // is made.
        if (!snapshot.canAnalyze) return
        // The coroutine keeps the application context rather than the one passed in.
        val appContext = context.applicationContext
        val uris = snapshot.selectedUris
        val province = snapshot.fieldSelector.selectedProvinceId
        val city = snapshot.fieldSelector.selectedCityId
        // 手动模式不传 fieldId
        val fieldId = if (snapshot.manualFieldMode) "" else snapshot.fieldSelector.selectedFieldId
        val fieldName = if (snapshot.manualFieldMode) {
            snapshot.customFieldName.trim()
        } else {
            // Outside manual mode the name comes from selectedFieldOption. A blank name falls back
            // to the trimmed custom name, and a missing option gives "".
            snapshot.selectedFieldOption?.name?.ifBlank { snapshot.customFieldName.trim() } ?: ""
        }
        // isAnalyzing is set before launching, so the UI shows progress at once.
        mutableState.update {
            it.copy(isAnalyzing = true, analyzeError = null)
        }
        viewModelScope.launch {
            // Any exception from compressing or from the repository ends up in onFailure.
            runCatching {
                val jpegs = withContext(Dispatchers.IO) {
                    // Runs on the IO dispatcher. Images that cannot be read are dropped, so jpegs
                    // may be shorter than uris, or even empty.
                    uris.mapNotNull { uri -> appContext.compressUriToJpeg(uri) }
                }
                repository.analyzeImages(
                    images = jpegs,
                    provinceId = province,
                    cityId = city,
                    fieldId = fieldId,
                    fieldName = fieldName,
                )
            }
                .onSuccess { draft ->
                    mutableState.update {
                        // The draft fills the edit fields and the remaining quota. The selected
                        // images are cleared. If the draft has a blank field name, the name sent
                        // in the request is used.
                        it.copy(
                            quota = it.quota.copy(remaining = draft.remainingImages),
                            selectedUris = emptyList(),
                            isAnalyzing = false,
                            analyzeError = null,
                            draft = draft,
                            editFieldName = draft.fieldName.ifBlank { fieldName },
                            editNotice = draft.notice,
                            editItems = draft.items,
                            saveError = null,
                        )
                    }
                }
                .onFailure { error ->
                    mutableState.update {
                        // A blank or missing exception message is replaced by the fixed fallback
                        // text.
                        it.copy(
                            isAnalyzing = false,
                            analyzeError = error.message.orEmpty()
                                .ifBlank { "图片识别失败，请换更清晰的图片重试" },
                        )
                    }
                    // After a failure the quota is fetched again, so the remaining count matches
                    // the server.
                    refreshQuota()
                }
        }
    }

    /**
     * Drops the draft but keeps editItems, editFieldName and editNotice. The next successful
     * analysis overwrites them.
     */
    fun backToUploadStep() {
        mutableState.update {
            it.copy(
                analyzeError = null,
                draft = null,
                saveError = null,
            )
        }
        refreshQuota() // 同步最新剩余次数
    }

    fun updateEditFieldName(value: String) {
        // The field name is cut to at most 100 characters.
        mutableState.update { it.copy(editFieldName = value.take(100), saveError = null) }
    }

    fun updateEditNotice(value: String) {
        // The notice is cut to at most 300 characters.
        mutableState.update { it.copy(editNotice = value.take(300), saveError = null) }
    }

    /**
     * The title is cut to at most 200 characters. An index outside the list leaves the state
     * unchanged.
     */
    fun updateItemTitle(index: Int, title: String) {
        mutableState.update {
            if (index !in it.editItems.indices) return@update it
            it.copy(
                editItems = it.editItems.toMutableList().apply {
                    this[index] = this[index].copy(title = title.take(200))
                },
                saveError = null,
            )
        }
    }

    /**
     * sort is clamped to 1..3, so 5 becomes 3 and 0 becomes 1.
     */
    fun updateItemSort(index: Int, sort: Int) {
        mutableState.update {
            if (index !in it.editItems.indices) return@update it
            it.copy(
                editItems = it.editItems.toMutableList().apply {
                    this[index] = this[index].copy(sort = sort.coerceIn(1, 3))
                },
                saveError = null,
            )
        }
    }

    /**
     * delta is added, then the result is clamped to 3..15. For example, 14 + 2 gives 15, and 4 - 3
     * gives 3.
     */
    fun updateItemLimiting(index: Int, delta: Int) {
        mutableState.update {
            if (index !in it.editItems.indices) return@update it
            it.copy(
                editItems = it.editItems.toMutableList().apply {
                    val current = this[index]
                    this[index] = current.copy(
                        limiting = (current.limiting + delta).coerceIn(3, 15),
                    )
                },
                saveError = null,
            )
        }
    }

    /**
     * Example: with answer [1, 3], toggling 2 gives [1, 2, 3]. Toggling OFF_VALUE gives
     * [OFF_VALUE], and toggling 2 from there gives [2].
     */
    fun toggleItemAnswer(index: Int, lightCode: Int) {
        mutableState.update {
            if (index !in it.editItems.indices) return@update it
            val item = it.editItems[index]
            // 选 6 时只保留 6；选其他灯光时去掉 6
            val nextAnswer =
                when {
                    // A code already present is removed. This includes OFF_VALUE and the last
                    // code, so the answer can end up empty.
                    item.answer.contains(lightCode) -> item.answer.filterNot { code -> code == lightCode }
                    lightCode == LightGroupEngine.OFF_VALUE -> listOf(LightGroupEngine.OFF_VALUE)
                    else -> (item.answer.filterNot { code -> code == LightGroupEngine.OFF_VALUE } + lightCode)
                        .distinct()
                        .sorted()
                }
            it.copy(
                editItems = it.editItems.toMutableList().apply {
                    this[index] = item.copy(answer = nextAnswer)
                },
                saveError = null,
            )
        }
    }

    /**
     * Out-of-range indexes are ignored. Any list edit clears saveError.
     */
    fun removeEditItem(index: Int) {
        mutableState.update {
            if (index !in it.editItems.indices) return@update it
            it.copy(
                editItems = it.editItems.toMutableList().also { items -> items.removeAt(index) },
                saveError = null,
            )
        }
    }

    /**
     * A new item starts with sort 2, an empty title, answer [1] and the default limiting value.
     */
    fun addEditItem() {
        mutableState.update {
            it.copy(
                editItems = it.editItems + LightEditableItem(
                    sort = 2,
                    title = "",
                    answer = listOf(1),
                    limiting = LightGroupEngine.DEFAULT_LIMITING,
                ),
                saveError = null,
            )
        }
    }

    /**
     * The callback receives the save result together with the province and city IDs actually sent.
     */
    fun saveAndGenerate(onSuccess: (LightSaveResult, String, String) -> Unit) {
        val snapshot = state.value
        // Without a draft, nothing is saved and no error is shown.
        val draft = snapshot.draft ?: return
        val name = snapshot.editFieldName.trim()
        // The name is checked after trimming, so " ab " becomes "ab" with length 2 and is
        // rejected.
        if (name.length < 3) {
            mutableState.update { it.copy(saveError = "请填写完整的考场名称（至少 3 个字）") }
            return
        }
        // Only an empty list is caught here. Any failure of saveCustomBank is shown through
        // saveError.
        if (snapshot.editItems.isEmpty()) {
            mutableState.update { it.copy(saveError = "请至少保留 1 条开头、1 条中间和 1 条结束指令") }
            return
        }
        mutableState.update { it.copy(isSaving = true, saveError = null) }
        // The draft's IDs take priority. A blank one falls back to the selector. For fieldId,
        // manual mode falls back to "".
        val provinceId = draft.provinceId.ifBlank { snapshot.fieldSelector.selectedProvinceId }
        val cityId = draft.cityId.ifBlank { snapshot.fieldSelector.selectedCityId }
        val fieldId = draft.fieldId.ifBlank {
            if (snapshot.manualFieldMode) "" else snapshot.fieldSelector.selectedFieldId
        }
        // Items, notice and name are taken from the snapshot, so edits made while saving are not
        // sent.
        viewModelScope.launch {
            runCatching {
                repository.saveCustomBank(
                    batchId = draft.batchId,
                    provinceId = provinceId,
                    cityId = cityId,
                    fieldId = fieldId,
                    fieldName = name,
                    notice = snapshot.editNotice.trim(),
                    items = snapshot.editItems,
                )
            }
                .onSuccess { result ->
                    mutableState.update {
                        it.copy(
                            isSaving = false,
                            saveError = null,
                        )
                    }
                    // Called after isSaving is cleared, inside the viewModelScope coroutine.
                    onSuccess(result, provinceId, cityId)
                }
                .onFailure { error ->
                    mutableState.update {
                        it.copy(
                            isSaving = false,
                            saveError = error.message.orEmpty()
                                .ifBlank { "保存失败，请检查开头/中间/结束指令与答案" },
                        )
                    }
                }
        }
    }

    fun loadMyBanks() {
        // The loading flag is set and the old error cleared before the request starts.
        mutableState.update { it.copy(isLoadingMyBanks = true, myBanksError = null) }
        viewModelScope.launch {
            runCatching { repository.myBanks() }
                .onSuccess { banks ->
                    mutableState.update {
                        // myBankCount is overwritten with the number of banks returned, replacing
                        // whatever the quota request reported.
                        it.copy(
                            quota = it.quota.copy(myBankCount = banks.size),
                            myBanks = banks,
                            isLoadingMyBanks = false,
                        )
                    }
                }
                .onFailure { error ->
                    mutableState.update {
                        // The existing myBanks list stays in place when loading fails.
                        it.copy(
                            isLoadingMyBanks = false,
                            myBanksError = error.message.orEmpty().ifBlank { "加载我的题库失败" },
                        )
                    }
                }
        }
    }

    /**
     * deletingBatchId holds one ID at a time, so a second delete started before the first one
     * finishes replaces it.
     */
    fun deleteMyBank(batchId: Long, fieldId: String) {
        mutableState.update { it.copy(deletingBatchId = batchId, myBanksError = null) }
        viewModelScope.launch {
            runCatching { repository.deleteMyBank(batchId, fieldId) }
                .onSuccess {
                    mutableState.update { it.copy(deletingBatchId = null) }
                    // After a successful delete, the list is fetched again instead of removing the
                    // row locally.
                    loadMyBanks()
                }
                .onFailure { error ->
                    mutableState.update {
                        it.copy(
                            deletingBatchId = null,
                            myBanksError = error.message.orEmpty().ifBlank { "删除失败" },
                        )
                    }
                }
        }
    }

    /**
     * Works through province, city and field in order. Each level is looked up only if the level
     * above matched something in its fetched list. A failed fetch counts as an empty list, and
     * then every level below ends up blank.
     */
    private fun initialize() {
        viewModelScope.launch {
            // refreshQuota starts its own coroutine, so the quota loads alongside the lookups
            // below.
            refreshQuota()
            val provinces = runCatching { repository.provinces() }.getOrDefault(emptyList())
            // With no seed province, the province is derived from seedCityId through
            // resolveProvinceId.
            val provinceCandidate =
                seedProvinceId.ifBlank { LightRepository.resolveProvinceId(seedCityId) }
            // A province ID that is not in the fetched list becomes "", which skips the city and
            // field lookups.
            val provinceId =
                provinceCandidate.takeIf { id -> provinces.any { it.id == id } }
                    ?: ""
            val cities =
                if (provinceId.isBlank()) {
                    emptyList()
                } else {
                    runCatching { repository.cities(provinceId) }.getOrDefault(emptyList())
                }
            val cityId =
                seedCityId.takeIf { id -> cities.any { it.id == id } }
                    ?: ""
            val fields =
                if (cityId.isBlank()) {
                    emptyList()
                } else {
                    runCatching { repository.fields(cityId, provinceId) }.getOrDefault(emptyList())
                }
            // When seedFieldId is blank, a match needs a field with an empty ID.
            val matchedField = fields.firstOrNull { it.id == seedFieldId }
            // The whole fieldSelector is rebuilt, so activeStep and anything chosen in the picker
            // before this point are reset.
            mutableState.update {
                it.copy(
                    fieldSelector = LightFieldSelectorState(
                        provinces = provinces,
                        selectedProvinceId = provinceId,
                        cities = cities,
                        selectedCityId = cityId,
                        fields = fields,
                        selectedFieldId = matchedField?.id ?: "",
                        fallbackFieldTag = matchedField?.tag ?: "",
                        fallbackFieldName = matchedField?.name ?: seedFieldName,
                    ),
                    manualFieldMode = matchedField == null && seedFieldId.isBlank() && seedFieldName.isNotBlank(),
                    customFieldName = matchedField?.name ?: it.customFieldName,
                )
            }
            // 若初始 Tab 就是我的题库，进来就加载
            if (state.value.activeTab == LightUploadTab.Mine) loadMyBanks()
        }
    }

    /**
     * 按最长边 1800 等比缩小并压成 JPEG（质量 85）；读不到尺寸时返回原始字节。
     */
    internal fun Context.compressUriToJpeg(uri: Uri): ByteArray? {
        // 1. 先只读尺寸
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are
        // loaded.
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // If the stream cannot be opened or the image cannot be decoded, these stay at zero or
        // below, and the next branch handles that.
        val rawW = bounds.outWidth; val rawH = bounds.outHeight
        if (rawW <= 0 || rawH <= 0) {
            // 读不到尺寸：直接返回原始字节
            return contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }
        // 2. 以 inSampleSize 降采样读入
        val rawLongEdge = max(rawW, rawH)
        // sample doubles while halving again still leaves the long edge at or above 1800. For a
        // 5000 px edge: 2500 ≥ 1800 gives 2, then 1250 stops, so decoding runs at 2 and gives
        // about 2500.
        var sample = 1
        // Because the decoded edge does not drop below 1800 when the raw edge was at least 1800,
        // the final resize only ever shrinks the image.
        while (rawLongEdge / (sample * 2) >= MAX_UPLOAD_EDGE) sample *= 2
        // A stream that cannot be opened, or a decode that fails, returns null, and
        // analyzeSelectedImages then drops that image.
        val bmp: Bitmap = contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
            ?: return null
        // 3. 等比降到最长边 1800
        val longEdge = max(bmp.width, bmp.height)
        // Example: for 2500×1875, ratio = 1800/2500 = 0.72, which gives 1800×1350.
        val scaled = if (longEdge > MAX_UPLOAD_EDGE) {
            val ratio = MAX_UPLOAD_EDGE.toFloat() / longEdge
            // Each side is kept at least 1 px, so very thin images still give a valid size.
            val w = (bmp.width * ratio).roundToInt().coerceAtLeast(1)
            val h = (bmp.height * ratio).roundToInt().coerceAtLeast(1)
            val m = Matrix().apply {
                postScale(w.toFloat() / bmp.width, h.toFloat() / bmp.height)
            }
            val out = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            // The source is recycled only when createBitmap returned a new bitmap; recycling the
            // same instance would break the compress below.
            if (out !== bmp) bmp.recycle()
            out
        } else bmp
        val stream = ByteArrayOutputStream()
        // JPEG quality is 85; only the bytes in the stream are returned.
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, stream)
        // The bitmap is released right after compressing.
        scaled.recycle()
        return stream.toByteArray()
    }

    /**
     * Launches its own coroutine, so callers do not wait. A failure replaces the quota with a
     * default LightUploadQuota, not the previous values.
     */
    private fun refreshQuota() {
        viewModelScope.launch {
            mutableState.update { it.copy(isLoadingQuota = true) }
            val quota = runCatching { repository.uploadQuota() }.getOrElse { LightUploadQuota() }
            mutableState.update { it.copy(quota = quota, isLoadingQuota = false) }
        }
    }

    /**
     * Sets its own loading flag; the City and Field branches of openPicker do not set one before
     * they load.
     */
    private suspend fun loadProvinces() {
        mutableState.update {
            it.copy(fieldSelector = it.fieldSelector.copy(isLoadingOptions = true))
        }
        // A failed request stores an empty province list, so opening the picker again retries the
        // request.
        val provinces = runCatching { repository.provinces() }.getOrElse { emptyList() }
        mutableState.update {
            it.copy(fieldSelector = it.fieldSelector.copy(provinces = provinces, isLoadingOptions = false))
        }
    }

    /**
     * Example: choose province A, then B. When A's cities arrive, selectedProvinceId is B, so A's
     * result is dropped, and isLoadingOptions stays true until B's result arrives.
     */
    private suspend fun loadCities(provinceId: String) {
        val cities = runCatching { repository.cities(provinceId) }.getOrElse { emptyList() }
        mutableState.update {
            // A result for a province that is no longer selected is dropped.
            if (it.fieldSelector.selectedProvinceId != provinceId) return@update it
            it.copy(fieldSelector = it.fieldSelector.copy(cities = cities, isLoadingOptions = false))
        }
    }

    /**
     * A failed request stores an empty list and still clears isLoadingOptions.
     */
    private suspend fun loadFields(cityId: String, provinceId: String) {
        val fields = runCatching { repository.fields(cityId, provinceId) }.getOrElse { emptyList() }
        mutableState.update {
            it.copy(fieldSelector = it.fieldSelector.copy(fields = fields, isLoadingOptions = false))
        }
    }

    companion object {
        /**
         * Longest allowed image edge in pixels, used by compressUriToJpeg.
         */
        private const val MAX_UPLOAD_EDGE = 1800

        /**
         * Passes the seed values unchanged to the constructor. The factory's initializer builds
         * one LightCustomUploadViewModel for each ViewModel store that asks for it.
         */
        fun factory(
            repository: LightRepository,
            seedProvinceId: String,
            seedCityId: String,
            seedFieldId: String,
            seedFieldName: String,
            initialTab: LightUploadTab,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                LightCustomUploadViewModel(
                    repository = repository,
                    seedProvinceId = seedProvinceId,
                    seedCityId = seedCityId,
                    seedFieldId = seedFieldId,
                    seedFieldName = seedFieldName,
                    initialTab = initialTab,
                )
            }
        }
    }
}
