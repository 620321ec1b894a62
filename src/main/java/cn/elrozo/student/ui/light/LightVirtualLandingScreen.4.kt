package cn.elrozo.student.ui.light

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PageBg = Color(0xFFF5F7FB)
private val DeepNavy = Color(0xFF09264B)

@Composable
private fun LandingTopBar(title: String, onBack: () -> Unit) {
    // The 56dp minimum applies after the status-bar inset, so the bar's content area is at least
    // 56dp tall below it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(PageBg)
            .statusBarsPadding()
            .heightIn(min = 56.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // back chevron
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(48.dp)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.size(20.dp)) {
                // The stroke is fixed at 2dp, so it does not scale with the canvas size.
                val stroke = 2.dp.toPx()
                // simple left chevron via two lines
                drawLine(DeepNavy, Offset(size.width * 0.65f, size.height * 0.16f), Offset(size.width * 0.30f, size.height * 0.50f), strokeWidth = stroke, cap = StrokeCap.Round)
                drawLine(DeepNavy, Offset(size.width * 0.30f, size.height * 0.50f), Offset(size.width * 0.65f, size.height * 0.84f), strokeWidth = stroke, cap = StrokeCap.Round)
            }
        }
        // The title is centred across the full bar width, independent of the back button's
        // position.
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = DeepNavy,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LightBuyConfirmSheet(
    courseTitle: String,
    priceLabel: String,
    stageLabel: String = "",
    priceNote: String = "",
    tagLabel: String = "",
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onSecondaryAction: () -> Unit = {},
) {
    // The sheet opens straight to full height and has no half-expanded resting state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = Color.White,
        scrimColor = 0x73000000.toInt().let { androidx.compose.ui.graphics.Color(it) },
        dragHandle = null,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp)
                .padding(top = 6.dp, bottom = 20.dp)
                .navigationBarsPadding(),
        ) {
            // header: 购买确认 + 关闭 X
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "购买确认",
                    modifier = Modifier.weight(1f),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = DeepNavy,
                )
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Canvas(modifier = Modifier.size(14.dp)) {
                        val s = size.minDimension
                        val h = 1.5.dp.toPx()
                        // The cross runs from 15% to 85% of the smaller side. On 14dp that is
                        // about 2.1dp to 11.9dp, inside a 32dp tap target.
                        drawLine(DeepNavy, Offset(s * 0.15f, s * 0.15f), Offset(s * 0.85f, s * 0.85f), h, cap = StrokeCap.Round)
                        drawLine(DeepNavy, Offset(s * 0.85f, s * 0.15f), Offset(s * 0.15f, s * 0.85f), h, cap = StrokeCap.Round)
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                "以下是您即将购买的课程信息，请确认无误：",
                fontSize = 13.sp,
                color = DeepNavy.copy(alpha = 0.6f),
                lineHeight = 20.sp,
            )

            Spacer(modifier = Modifier.height(14.dp))

            // Course block: title and optional stage line
            val introBlockModifier = remember {
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 280.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(PageBg)
                    .border(1.dp, DeepNavy.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            }
            Box(modifier = introBlockModifier) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        courseTitle,
                        fontSize = 15.sp,
                        color = DeepNavy,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 22.sp,
                    )
                    // A blank stage label drops both the line and its spacer, so the title alone
                    // fills the block.
                    if (stageLabel.isNotBlank()) {
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(
                            stageLabel,
                            fontSize = 13.sp,
                            color = DeepNavy.copy(alpha = 0.8f),
                            lineHeight = 22.sp,
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Price row: a bare number gets a "¥" prefix, text that already carries one
            // (or a placeholder such as "—") is shown as is.
            val isPriceNumericString = priceLabel.firstOrNull()?.isDigit() == true
            // A price starting with a digit gets the yuan sign: "99" shows as "¥99", while "¥99",
            // "—" or ".5" show unchanged. An empty label has no first character, so it shows as
            // empty text.
            val priceDisplayText = if (isPriceNumericString) "¥$priceLabel" else priceLabel
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    priceDisplayText,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = DeepNavy,
                )
                if (priceNote.isNotBlank()) {
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        priceNote,
                        fontSize = 12.sp,
                        color = DeepNavy.copy(alpha = 0.5f),
                    )
                }
                // The flexible spacer pins the tag to the right edge whether or not a price note
                // is shown.
                Spacer(modifier = Modifier.weight(1f))
                if (tagLabel.isNotBlank()) {
                    // The tag is the only tappable part of the price row. It calls
                    // onSecondaryAction, which defaults to doing nothing.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(DeepNavy.copy(alpha = 0.10f))
                            .clickable(onClick = onSecondaryAction)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    ) {
                        Text(
                            tagLabel,
                            fontSize = 11.sp,
                            color = DeepNavy,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Cancel + Confirm
            Row(modifier = Modifier.fillMaxWidth().navigationBarsPadding()) {
                // Cancel dismisses exactly like the close box, and neither one calls onConfirm.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .then(
                            Modifier.border(0.dp, androidx.compose.ui.graphics.Color.Transparent)
                        ),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, DeepNavy.copy(alpha = 0.30f)),
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = DeepNavy.copy(alpha = 0.08f)),
                ) {
                    Text("取消", fontSize = 15.sp, color = DeepNavy, fontWeight = FontWeight.Medium)
                }

                Spacer(modifier = Modifier.width(12.dp))

                Button(
                    onClick = onConfirm,
                    enabled = !isLoading,
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(12.dp)),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = DeepNavy),
                ) {
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = Color.White,
                        )
                        // The gap is added only next to the spinner, so the label stays centred
                        // when not loading.
                        Spacer(modifier = Modifier.width(6.dp))
                    }
                    Text("确定购买", fontSize = 15.sp, color = Color.White, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
