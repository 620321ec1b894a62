/*
 * Renders a three-step province, city and exam-field picker: a compact bar that shows the current
 * choices and asks the caller to open a step, and a modal bottom sheet that lists the options for
 * the active step. Both composables only read a LightFieldSelectorState and never change it. Every
 * selection, step switch and dismissal goes back through callbacks, so the caller must update the
 * state (active step, selected ids, option lists, loading flag) before the UI moves on. The sheet
 * shows only while activeStep is non-null. Steps unlock in order: the city step needs a province
 * id and the field step needs a city id.
 */
package cn.elrozo.student.ui.light

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.student.data.light.LightCity
import cn.elrozo.student.data.light.LightFieldOption
import cn.elrozo.student.data.light.LightProvince
import cn.elrozo.student.ui.theme.brandBlue

/**
 * Draws the current province, city and field labels as three tappable segments separated by
 * chevrons. Each tap is turned into the step the caller should open; if that step is not reachable
 * yet, the tap falls back to the earliest reachable step.
 */
@Composable
fun LightFieldSelectorBar(
    state: LightFieldSelectorState,
    textColor: Color,
    arrowColor: Color,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 12.sp,
    arrow: String = "▾",
    onOpenStep: (LightFieldPickerStep) -> Unit,
) {
    // The chevron Texts are unweighted, so they are measured first and the rest of the width is
    // split by weight 1 : 1 : 1.2. For example, 320dp of remaining width gives 100dp to province,
    // 100dp to city and 120dp to field.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        FieldSegment(
            text = state.provinceLabel,
            color = textColor,
            fontSize = fontSize,
            arrow = arrow,
            modifier = Modifier.weight(1f),
            onClick = { onOpenStep(LightFieldPickerStep.Province) },
        )
        Text(text = "›", color = arrowColor, fontSize = fontSize)
        // With no province chosen, the city segment is drawn at 45% alpha. A tap then opens the
        // Province step instead, so a city list is never requested without a province.
        FieldSegment(
            text = state.cityLabel,
            color = if (state.selectedProvinceId.isBlank()) textColor.copy(alpha = 0.45f) else textColor,
            fontSize = fontSize,
            arrow = arrow,
            modifier = Modifier.weight(1f),
            onClick = {
                if (state.selectedProvinceId.isNotBlank()) {
                    onOpenStep(LightFieldPickerStep.City)
                } else {
                    onOpenStep(LightFieldPickerStep.Province)
                }
            },
        )
        Text(text = "›", color = arrowColor, fontSize = fontSize)
        // This segment is dimmed until a city id is set. Its tap picks the first satisfied rule: a
        // city id opens Field, otherwise a province id opens City, otherwise Province. The city
        // check comes first, so a non-blank city id alone is enough to open Field.
        FieldSegment(
            text = state.fieldLabel,
            color = if (state.selectedCityId.isBlank()) textColor.copy(alpha = 0.45f) else textColor,
            fontSize = fontSize,
            arrow = arrow,
            modifier = Modifier.weight(1.2f),
            onClick = {
                when {
                    state.selectedCityId.isNotBlank() -> onOpenStep(LightFieldPickerStep.Field)
                    state.selectedProvinceId.isNotBlank() -> onOpenStep(LightFieldPickerStep.City)
                    else -> onOpenStep(LightFieldPickerStep.Province)
                }
            },
        )
    }
}

/**
 * One bar segment: a label that shrinks and ellipsizes through weight(1f), followed by an arrow
 * that always stays visible. Because clickable comes before padding in the modifier chain, the
 * padded area is part of the touch target.
 */
@Composable
private fun FieldSegment(
    text: String,
    color: Color,
    fontSize: TextUnit,
    arrow: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 3.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = color,
            fontSize = fontSize,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The arrow is drawn at 12sp when the segment font is 14sp or larger, otherwise at 10sp.
        // With the bar's default of 12sp, the arrow is 10sp.
        Text(
            text = arrow,
            color = color.copy(alpha = 0.72f),
            fontSize = if (fontSize >= 14.sp) 12.sp else 10.sp,
            modifier = Modifier.padding(start = 2.dp),
        )
    }
}

/**
 * Shows a bottom sheet with a title and close action, a tab row for the three steps, and a list
 * for the active step. While options load, the list is replaced by a spinner. Tapping a row or tab
 * only reports the choice through onSelectProvince, onSelectCity, onSelectField or onSwitchStep.
 * The caller then updates the state, and the sheet recomposes with the new step, lists and
 * selection. On the Field step, an optional photo-upload card is added at the end of the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LightFieldPickerSheet(
    state: LightFieldSelectorState,
    onDismiss: () -> Unit,
    onSelectProvince: (LightProvince) -> Unit,
    onSelectCity: (LightCity) -> Unit,
    onSelectField: (LightFieldOption) -> Unit,
    onSwitchStep: (LightFieldPickerStep) -> Unit,
    /**
     * 第 3 步底部的拍照上传入口，点击时先关闭面板再回调。为空时不展示。
     */
    onPhotoUpload: (() -> Unit)? = null,
) {
    // A null activeStep composes nothing, so the sheet is hidden by clearing activeStep in the
    // state. onDismiss only reports the request and does not close anything itself.
    val activeStep = state.activeStep ?: return
    // skipPartiallyExpanded makes the sheet open fully expanded, with no half-height stop in
    // between.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
        containerColor = Color.White,
    ) {
        // The content height is fixed at 62% of the available height. The sheet therefore keeps
        // the same size whether a step has one option or hundreds, and the list scrolls inside it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.62f)
                .navigationBarsPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "选择科三考场",
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF09264B),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The close text calls the same onDismiss that the sheet calls on a swipe-down or
                // scrim tap, so both paths go through the caller alike.
                Text(
                    text = "关闭",
                    color = Color(0xFF6B7890),
                    fontSize = 14.sp,
                    modifier = Modifier
                        .clickable(onClick = onDismiss)
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                )
            }

            // The Province tab is always enabled. City and Field follow the same id rules as the
            // bar, and clickable(enabled = false) makes a locked tab ignore taps. The tab labels
            // reuse the bar's labels, so they show the current choice rather than a fixed step
            // name.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                PickerStepTab(
                    text = state.provinceLabel,
                    selected = activeStep == LightFieldPickerStep.Province,
                    enabled = true,
                    onClick = { onSwitchStep(LightFieldPickerStep.Province) },
                )
                PickerStepTab(
                    text = state.cityLabel,
                    selected = activeStep == LightFieldPickerStep.City,
                    enabled = state.selectedProvinceId.isNotBlank(),
                    onClick = { onSwitchStep(LightFieldPickerStep.City) },
                )
                PickerStepTab(
                    text = state.fieldLabel,
                    selected = activeStep == LightFieldPickerStep.Field,
                    enabled = state.selectedCityId.isNotBlank(),
                    onClick = { onSwitchStep(LightFieldPickerStep.Field) },
                )
            }

            HorizontalDivider(color = Color(0xFFEDF0F5))

            // While isLoadingOptions is true, the spinner takes the weighted space and
            // return@Column skips composing the list altogether. Selections cannot be made until
            // loading ends.
            if (state.isLoadingOptions) {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(26.dp),
                        strokeWidth = 2.5.dp,
                    )
                }
                return@Column
            }

            // weight(1f) gives the list all the height left under the header, tabs and divider,
            // inside the 62% column.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                when (activeStep) {
                    LightFieldPickerStep.Province -> {
                        if (state.provinces.isEmpty()) {
                            item {
                                EmptyOptionsText("暂无省份数据")
                            }
                        } else {
                            // Rows are keyed by id so Compose keeps each row's identity when the
                            // list changes. Ids must be unique within a list, because LazyColumn
                            // rejects duplicate keys.
                            items(
                                state.provinces,
                                key = { it.id },
                            ) { province ->
                                PickerOptionRow(
                                    title = province.name,
                                    subtitle = null,
                                    selected = province.id == state.selectedProvinceId,
                                    onClick = { onSelectProvince(province) },
                                )
                            }
                        }
                    }

                    LightFieldPickerStep.City -> {
                        if (state.cities.isEmpty()) {
                            item {
                                EmptyOptionsText("当前省份暂无城市数据")
                            }
                        } else {
                            // City rows show city.label, while province and field rows show their
                            // name.
                            items(
                                state.cities,
                                key = { it.id },
                            ) { city ->
                                PickerOptionRow(
                                    title = city.label,
                                    subtitle = null,
                                    selected = city.id == state.selectedCityId,
                                    onClick = { onSelectCity(city) },
                                )
                            }
                        }
                    }

                    LightFieldPickerStep.Field -> {
                        if (state.fields.isEmpty()) {
                            item {
                                EmptyOptionsText("当前城市暂无考场数据")
                            }
                        } else {
                            items(
                                state.fields,
                                key = { it.id },
                            ) { field ->
                                val label = field.name
                                // Example: lightCount 35 gives the orange badge reading 总题库35题, 0
                                // gives the red 暂无总题库 badge, and -1 gives the blue 总题库可开练 badge.
                                val lightQuestionCount = field.lightCount
                                PickerOptionRow(
                                    title = label,
                                    subtitle = null,
                                    selected = field.id == state.selectedFieldId,
                                    // 按灯光题数量选择徽标
                                    statusBadge = when {
                                        // Badge rules: a positive count shows the size of the
                                        // question bank, and exactly zero shows that no bank
                                        // exists. A negative count falls to the last branch,
                                        // since it matches neither earlier branch.
                                        lightQuestionCount > 0 ->
                                            FieldStatusBadge(
                                                text = "总题库${lightQuestionCount}题",
                                                bg = Color(0xFFFFEDD5),
                                                fg = Color(0xFF9A3412),
                                            )

                                        lightQuestionCount == 0 ->
                                            FieldStatusBadge(
                                                text = "暂无总题库",
                                                bg = Color(0xFFFEE2E2),
                                                fg = Color(0xFF991B1B),
                                            )

                                        else -> FieldStatusBadge(
                                            text = "总题库可开练",
                                            bg = Color(0xFFDBEAFE),
                                            fg = Color(0xFF1E40AF),
                                        )
                                    },
                                    onClick = { onSelectField(field) },
                                )
                            }
                        }
                        // 第 3 步底部：拍照上传入口
                        if (onPhotoUpload != null) {
                            // This item sits outside the empty/non-empty branch. It is therefore
                            // appended even when the city has no fields, and only its own callback
                            // being non-null controls it.
                            item {
                                // The modifier order sets the layout. The first padding acts as an
                                // outer margin, the tint and click area cover only the rounded box
                                // inside it, and the last padding spaces the text from the box
                                // edge.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 16.dp, vertical = 10.dp)
                                        .background(
                                            Color(0xFFEFF6FF),
                                            RoundedCornerShape(10.dp),
                                        )
                                        .clickable {
                                            // Both calls run in the same click handler, so the
                                            // caller's dismissal logic runs first, followed by the
                                            // upload handler.
                                            onDismiss()
                                            onPhotoUpload()
                                        }
                                        .padding(horizontal = 14.dp, vertical = 12.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        text = "找不到我的考场或暂无灯光题？拍照上传免费练 ›",
                                        color = brandBlue,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One step tab: a single-line label above a 24dp underline. The label colour follows a fixed
 * precedence: selected is brand blue, enabled is dark grey, disabled is light grey. The underline
 * box is always laid out and is only transparent when not selected, so every tab has the same
 * height and the labels do not shift when selection moves.
 */
@Composable
private fun PickerStepTab(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = text,
            color = when {
                selected -> brandBlue
                enabled -> Color(0xFF1F2937)
                else -> Color(0xFFB0B7C3)
            },
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Box(
            modifier = Modifier
                .width(24.dp)
                .height(2.5.dp)
                .background(
                    if (selected) brandBlue else Color.Transparent,
                    RoundedCornerShape(2.dp),
                ),
        )
    }
}

/**
 * One selectable list row: a title with an optional coloured badge, an optional subtitle and a
 * trailing check mark when selected. The selected tint is applied after clickable and before
 * padding, so it fills the whole row, padding included. The visibility is internal, so other files
 * in the module may use this row; here subtitle is always passed as null.
 */
@Composable
internal fun PickerOptionRow(
    title: String,
    subtitle: String?,
    selected: Boolean,
    statusBadge: FieldStatusBadge? = null,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(if (selected) Color(0xFFF0F7FF) else Color.Transparent)
            .padding(horizontal = 20.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = title,
                    color = if (selected) brandBlue else Color(0xFF1F2937),
                    fontSize = 15.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (statusBadge != null) {
                    Text(
                        text = statusBadge.text,
                        color = statusBadge.fg,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .background(statusBadge.bg, RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
            // A subtitle is drawn only when it is non-null and not blank. Empty or whitespace
            // strings add no extra line and no 2dp gap.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    modifier = Modifier.padding(top = 2.dp),
                    color = Color(0xFF7D899E),
                    fontSize = 12.sp,
                )
            }
        }
        // The check mark is drawn only for the selected row. Unselected rows leave no space for
        // it, so their titles can use the full width.
        if (selected) {
            Text(
                text = "✓",
                color = brandBlue,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Placeholder shown as the only list item when a step has no options. The 36dp vertical padding
 * keeps the message away from the tabs and gives the empty list some visible height.
 */
@Composable
private fun EmptyOptionsText(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 36.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Color(0xFF8A93A3),
            fontSize = 14.sp,
        )
    }
}
