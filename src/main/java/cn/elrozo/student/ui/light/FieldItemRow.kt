/*
 * Renders the field option at a given list index as a picker row. It picks a colored status badge
 * from the option's flags, marks the row selected when its id matches the selector state's
 * selectedFieldId, and uses a SelectFieldAction as the click handler.
 */
package cn.elrozo.student.ui.light

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.*
import androidx.compose.ui.graphics.Color
import cn.elrozo.student.data.light.LightFieldOption
import cn.elrozo.student.ui.theme.brandBlue

internal class FieldItemRow(
    private val items: List<LightFieldOption>,
    private val stateInlined: LightFieldSelectorState,
    private val onSelectFieldInlined: (LightFieldOption) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val option = items[index]
        // The first matching branch wins, so an option with light and missing voice gets the first
        // badge, and hasMyBank is checked only when hasLight is false.
        val status = when {
            option.hasLight && option.missingVoiceCount > 0 -> FieldStatusBadge(
                "\u7f3a\u8bed\u97f3",
                Color(0xFFDC2626),
                Color(0xFFFEE2E2),
            )
            option.hasLight -> FieldStatusBadge(
                "\u5df2\u6709${option.lightCount}\u9898",
                Color(0xFF0FA877),
                Color(0xFFE6F8F1),
            )
            option.hasMyBank -> FieldStatusBadge(
                "我上传的",
                brandBlue,
                Color(0xFFEFF6FF),
            )
            else -> FieldStatusBadge(
                "\u6682\u65e0\u9898\u5e93",
                Color(0xFFB45309),
                Color(0xFFFFFBEB),
            )
        }
        PickerOptionRow(
            title = option.tag,
            subtitle = option.name.takeUnless { label -> label == option.tag },
            selected = option.id == stateInlined.selectedFieldId,
            statusBadge = status,
            onClick = remember(onSelectFieldInlined, option) {
                SelectFieldAction(
                    onSelectField = onSelectFieldInlined,
                    option = option,
                )
            },
        )
    }
}
