/*
 * Draws the custom light bank screen from one LightCustomUploadUiState collected from a
 * LightCustomUploadViewModel, and turns each user action into a call on that view model. The
 * composables hold no screen data of their own apart from the bank awaiting delete confirmation.
 * The scrolling body picks one of three contents: the Mine list when that tab is active, otherwise
 * the upload step while state.draft is null, and the edit step once a draft exists. The field
 * picker sheet sits outside that body and follows state.fieldSelector. Per-instruction edits
 * address the item by its list index.
 */
package cn.elrozo.student.ui.light

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.light.LightEditableItem
import cn.elrozo.student.data.light.LightGroupEngine
import cn.elrozo.student.data.light.LightMyBankItem
import cn.elrozo.student.data.light.LightRepository
import cn.elrozo.student.ui.theme.brandBlue
import cn.elrozo.student.ui.theme.pageBackground
import cn.elrozo.student.ui.theme.textSecondary
import coil.compose.AsyncImage

/**
 * Colours used only by this screen's cards, text and error lines; brand and secondary colours come
 * from the theme.
 */
private val UploadText = Color(0xFF1F2937)
private val UploadCard = Color.White
private val UploadBorder = Color(0xFFE5E9F0)
private val UploadError = Color(0xFFDC2626)

// Sort codes of an instruction: 1 opens the exam, 2 is a middle item, 3 ends it.
private val SortLabels = listOf(1 to "开头", 2 to "中间", 3 to "结束")

/**
 * Custom light banks: pick a photo of the field's light rules, see the quota, let the server
 * recognise it, edit the recognised instructions and save the bank; the Mine tab lists and deletes
 * the uploaded banks. onUploaded gets (fieldId, fieldName, provinceId, cityId) of the bank to
 * practise.
 */
@Composable
fun LightCustomUploadScreen(
    repository: LightRepository,
    provinceId: String,
    cityId: String,
    fieldId: String,
    fieldName: String,
    initialTab: LightUploadTab,
    onBack: () -> Unit,
    onUploaded: (fieldId: String, fieldName: String, provinceId: String, cityId: String) -> Unit,
) {
    // Every argument is part of the key. Opening the screen for another field, city or tab gets a
    // fresh view model, while the same arguments reuse the stored one with its state.
    val viewModel: LightCustomUploadViewModel = viewModel(
        key = "light-custom-upload-$provinceId-$cityId-$fieldId-$fieldName-$initialTab",
        factory = LightCustomUploadViewModel.factory(repository, provinceId, cityId, fieldId, fieldName, initialTab),
    )
    val state by viewModel.state.collectAsState()

    // System back runs the same onBack as the arrow, even in the edit step. Returning from editing
    // to uploading happens only through the button that calls backToUploadStep.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(Color.White)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 44dp tap target around the arrow. The 44dp spacer on the other side balances it,
            // so the weighted title is centred on the bar.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Text("‹", color = UploadText, fontSize = 28.sp)
            }
            Text(
                text = "我的灯光题库",
                modifier = Modifier.weight(1f),
                color = UploadText,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.size(44.dp))
        }
        Row(modifier = Modifier.fillMaxWidth().background(Color.White)) {
            // The tab bar is driven only by state.activeTab. Tapping a tab asks the view model to
            // switch rather than changing anything locally.
            listOf(LightUploadTab.Upload to "拍照上传", LightUploadTab.Mine to "我的题库").forEach { (tab, label) ->
                val selected = state.activeTab == tab
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { viewModel.switchTab(tab) }
                        .padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = label,
                        color = if (selected) brandBlue else textSecondary,
                        fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Unselected tabs still lay out the bar, only transparent, so both tab columns
                    // keep the same height and the label does not move when the selection changes.
                    Box(
                        Modifier
                            .size(28.dp, 3.dp)
                            .background(if (selected) brandBlue else Color.Transparent, RoundedCornerShape(2.dp)),
                    )
                }
            }
        }
        // weight(1f) gives this column the height left under the header and tabs, and it scrolls
        // inside that height. Padding comes after verticalScroll, so the 16dp inset scrolls with
        // the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The Mine tab is tested first, so the list shows even while a draft exists. Switching
            // back to Upload lands on the edit step again for as long as state.draft is set.
            when {
                state.activeTab == LightUploadTab.Mine -> MyBanksContent(state, viewModel, onUploaded)
                state.draft == null -> UploadStepContent(state, viewModel)
                else -> EditStepContent(state, viewModel, onUploaded)
            }
        }
    }

    // Composed on every recomposition outside the scrolling column; whether it shows is left to
    // state.fieldSelector. Both this sheet's step switch and the selector bar call openPicker.
    LightFieldPickerSheet(
        state = state.fieldSelector,
        onDismiss = viewModel::closePicker,
        onSelectProvince = viewModel::selectProvince,
        onSelectCity = viewModel::selectCity,
        onSelectField = viewModel::selectField,
        onSwitchStep = viewModel::openPicker,
    )
}

@Composable
private fun UploadStepContent(state: LightCustomUploadUiState, viewModel: LightCustomUploadViewModel) {
    val context = LocalContext.current
    // GetContent yields a single Uri, or null when the user cancels. Only a non-null result is
    // forwarded, wrapped in a one-element list.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.addImages(listOf(uri))
    }
    UploadCardBox {
        Text("1. 选择考场", color = UploadText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        LightFieldSelectorBar(
            state = state.fieldSelector,
            textColor = UploadText,
            arrowColor = textSecondary,
            modifier = Modifier.fillMaxWidth(),
            fontSize = 14.sp,
            onOpenStep = viewModel::openPicker,
        )
        // Only a hint: nothing below is disabled when an official bank already covers the field.
        if (state.selectedFieldHasCompleteOfficial) {
            Text("该考场已有完整的官方灯光题库，可直接练习，无需上传", color = textSecondary, fontSize = 12.sp)
        }
        // The link text and the flag both come from state.manualFieldMode, and a tap sends the
        // negated flag.
        Text(
            text = if (state.manualFieldMode) "从列表选择考场" else "列表里没有我的考场？手动填写",
            color = brandBlue,
            fontSize = 13.sp,
            modifier = Modifier.clickable { viewModel.toggleManualFieldMode(!state.manualFieldMode) },
        )
        if (state.manualFieldMode) {
            // The three-character minimum appears only in the label. Whether the name is accepted
            // is decided through state.canAnalyze, not here.
            OutlinedTextField(
                value = state.customFieldName,
                onValueChange = viewModel::updateCustomFieldName,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("考场名称（至少 3 个字）") },
            )
        }
    }

    UploadCardBox {
        Text("2. 上传考场灯光规则照片", color = UploadText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        val quota = state.quota
        // While the quota request runs, the counts are replaced by a loading line, so stale
        // numbers are not shown.
        Text(
            text = if (state.isLoadingQuota) {
                "正在查询识别次数…"
            } else {
                "本月可识别 ${quota.limit} 次，已用 ${quota.used} 次，剩余 ${quota.remaining} 次"
            },
            color = textSecondary,
            fontSize = 12.sp,
        )
        // Shown only as a warning here; whether recognition can start still comes from
        // state.canAnalyze.
        if (quota.blockedByJunk) {
            Text("多次上传无效图片，识别功能已暂停", color = UploadError, fontSize = 12.sp)
        }
        // Images are not keyed. removeImage gets the current position, so after a removal the
        // following photos shift down one index.
        state.selectedUris.forEachIndexed { index, uri ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 160.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF1F4F8)),
            ) {
                // Fit inside a fixed 200dp height keeps the whole photo visible, letterboxed on
                // the grey box behind it.
                AsyncImage(
                    model = uri,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(200.dp),
                    contentScale = ContentScale.Fit,
                )
                // Modifier order matters here. The outer 6dp padding offsets the pill from the
                // corner, then the rounded background is drawn, and the inner padding lies inside
                // the clickable so the whole pill is tappable.
                Text(
                    text = "删除",
                    color = Color.White,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .background(Color(0x99000000), RoundedCornerShape(10.dp))
                        .clickable { viewModel.removeImage(index) }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
        }
        // Picking more photos is blocked while a recognition is running, so the list stays fixed
        // during an analysis.
        OutlinedButton(
            onClick = { imagePicker.launch("image/*") },
            enabled = !state.isAnalyzing,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (state.selectedUris.isEmpty()) "选择照片" else "重新选择")
        }
        state.analyzeError?.let { Text(it, color = UploadError, fontSize = 13.sp) }
        // The Context from composition is handed to the view model with the call; the button's
        // enabled state comes entirely from canAnalyze.
        Button(
            onClick = { viewModel.analyzeSelectedImages(context) },
            enabled = state.canAnalyze,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = brandBlue),
        ) {
            Text(if (state.isAnalyzing) "识别中，请稍候…" else "开始识别")
        }
    }
}

@Composable
private fun EditStepContent(
    state: LightCustomUploadUiState,
    viewModel: LightCustomUploadViewModel,
    onUploaded: (String, String, String, String) -> Unit,
) {
    // The caller only reaches this with a draft. The early return just gives a non-null local for
    // the rest of the function.
    val draft = state.draft ?: return
    if (draft.warnings.isNotEmpty()) {
        UploadCardBox {
            draft.warnings.forEach { Text(it, color = Color(0xFFB45309), fontSize = 12.sp) }
        }
    }
    UploadCardBox {
        Text("核对识别结果", color = UploadText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // Name and notice are bound to separate edit fields in state, not to the draft, so typing
        // changes only view model state until saving.
        OutlinedTextField(
            value = state.editFieldName,
            onValueChange = viewModel::updateEditFieldName,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("考场名称") },
        )
        OutlinedTextField(
            value = state.editNotice,
            onValueChange = viewModel::updateEditNotice,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("考场须知（选填）") },
        )
    }
    // Each card receives its position, which every per-item call uses to find the instruction;
    // deleting one renumbers the cards after it.
    state.editItems.forEachIndexed { index, item ->
        EditItemCard(index, item, viewModel)
    }
    OutlinedButton(onClick = viewModel::addEditItem, modifier = Modifier.fillMaxWidth()) {
        Text("+ 添加一条指令")
    }
    state.saveError?.let { Text(it, color = UploadError, fontSize = 13.sp) }
    // Both buttons are disabled while saving, so a save cannot be started twice and the draft
    // cannot be dropped mid-save.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedButton(
            onClick = viewModel::backToUploadStep,
            enabled = !state.isSaving,
            modifier = Modifier.weight(1f),
        ) {
            Text("重新上传")
        }
        // The field id and name given to onUploaded come from the save result, not from the
        // screen's arguments. Province and city come from the callback, in the order onUploaded
        // expects.
        Button(
            onClick = {
                viewModel.saveAndGenerate { result, provinceId, cityId ->
                    onUploaded(result.fieldId, result.fieldName, provinceId, cityId)
                }
            },
            enabled = !state.isSaving,
            modifier = Modifier.weight(1f),
            colors = ButtonDefaults.buttonColors(containerColor = brandBlue),
        ) {
            Text(if (state.isSaving) "保存中…" else "保存并生成题库")
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EditItemCard(index: Int, item: LightEditableItem, viewModel: LightCustomUploadViewModel) {
    UploadCardBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shown one-based: index 0 is labelled as item 1.
            Text("第 ${index + 1} 条", color = UploadText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(
                text = "删除",
                color = UploadError,
                fontSize = 13.sp,
                modifier = Modifier.clickable { viewModel.removeEditItem(index) },
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Exactly one chip is highlighted when item.sort holds one of the three codes, and
            // tapping a chip sends its code.
            SortLabels.forEach { (sort, label) ->
                OptionChip(label, item.sort == sort) { viewModel.updateItemSort(index, sort) }
            }
        }
        OutlinedTextField(
            value = item.title,
            onValueChange = { viewModel.updateItemTitle(index, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("语音指令") },
        )
        Text("正确灯光", color = textSecondary, fontSize = 12.sp)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            (LightGroupEngine.LIGHT_BUTTONS.map { it.value } + LightGroupEngine.OFF_VALUE).forEach { code ->
                OptionChip(LightGroupEngine.lightName(code), code in item.answer) {
                    viewModel.toggleItemAnswer(index, code)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("操作时间", color = textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
            // The buttons send a delta of -1 or +1 rather than a new value, so any lower or upper
            // bound is left to updateItemLimiting. Passing false keeps these chips unhighlighted.
            OptionChip("－", false) { viewModel.updateItemLimiting(index, -1) }
            Text("${item.limiting} 秒", color = UploadText, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 12.dp))
            OptionChip("＋", false) { viewModel.updateItemLimiting(index, 1) }
        }
    }
}

@Composable
private fun MyBanksContent(
    state: LightCustomUploadUiState,
    viewModel: LightCustomUploadViewModel,
    onUploaded: (String, String, String, String) -> Unit,
) {
    // Kept with remember, not in the view model. It is dropped when this content leaves
    // composition, for example on switching tabs or when the activity is recreated.
    var pendingDelete by remember { mutableStateOf<LightMyBankItem?>(null) }
    // Printed above whichever branch follows, so an error can sit over an older list.
    state.myBanksError?.let { Text(it, color = UploadError, fontSize = 13.sp) }
    when {
        // Loading wins over the list, and the empty message appears only once loading has finished
        // with no banks.
        state.isLoadingMyBanks -> Box(Modifier.fillMaxWidth().heightIn(min = 200.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = brandBlue)
        }

        state.myBanks.isEmpty() -> Box(Modifier.fillMaxWidth().heightIn(min = 200.dp), contentAlignment = Alignment.Center) {
            Text("还没有上传过灯光题库", color = textSecondary, fontSize = 14.sp)
        }

        else -> state.myBanks.forEach { bank ->
            UploadCardBox {
                // A blank name falls back to the tag; the delete dialog uses the same fallback.
                Text(bank.name.ifBlank { bank.tag }, color = UploadText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("${bank.itemCount} 条指令 · ${bank.auditStatusText}", color = textSecondary, fontSize = 12.sp)
                if (bank.auditRemark.isNotBlank()) {
                    Text(bank.auditRemark, color = Color(0xFFB45309), fontSize = 12.sp)
                }
                if (bank.updatedAt.isNotBlank()) {
                    Text("更新于 ${bank.updatedAt}", color = textSecondary, fontSize = 12.sp)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Practice is offered only for open banks and passes the bank's own ids and
                    // raw name, not the tag fallback.
                    if (bank.isOpen) {
                        TextButton(onClick = { onUploaded(bank.fieldId, bank.name, bank.provinceId, bank.cityId) }) {
                            Text("去练习", color = brandBlue)
                        }
                    }
                    // The delete button only opens the dialog. It is disabled just for the bank
                    // whose batchId is being deleted, so other banks stay deletable.
                    if (bank.canDelete) {
                        TextButton(
                            onClick = { pendingDelete = bank },
                            enabled = state.deletingBatchId != bank.batchId,
                        ) {
                            Text(if (state.deletingBatchId == bank.batchId) "删除中…" else "删除", color = UploadError)
                        }
                    }
                }
            }
        }
    }
    // The dialog clears pendingDelete before calling deleteMyBank, so it closes at once. The
    // deletion is identified by both batchId and fieldId.
    pendingDelete?.let { bank ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("删除题库") },
            text = { Text("确定删除「${bank.name.ifBlank { bank.tag }}」吗？删除后不能恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    viewModel.deleteMyBank(bank.batchId, bank.fieldId)
                }) { Text("删除", color = UploadError) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("取消") }
            },
        )
    }
}

@Composable
private fun UploadCardBox(content: @Composable () -> Unit) {
    // Clipping comes before the background so the fill is rounded, and the border is drawn with
    // the same 10dp shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(UploadCard)
            .border(1.dp, UploadBorder, RoundedCornerShape(10.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        content()
    }
}

@Composable
private fun OptionChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // The clip comes before clickable so the press ripple stays rounded. The padding comes after
    // clickable, so the whole padded pill responds to taps.
    Text(
        text = text,
        color = if (selected) brandBlue else UploadText,
        fontSize = 13.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) Color(0xFFEFF6FF) else Color(0xFFF3F4F6))
            .border(1.dp, if (selected) brandBlue else Color.Transparent, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
