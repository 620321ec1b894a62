package cn.elrozo.student.ui.light

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.student.data.light.LightInfo

private val SubGray = Color(0xFF6B7890)
private val BrandRed = Color(0xFFF63139)
private val PriceRed = Color(0xFFF33138)

// Bottom purchase bar: price, strike-through price, promo line and the buy button.
@Composable
private fun landingContent(
    model: LightVirtualLandingViewModel,
    openSheetFlag: Boolean,
    info: LightInfo,
    uiState: State<LightVirtualLandingUiState>
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFE7ECF3))
        // navigationBarsPadding keeps the bar above the system navigation bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 0.45/0.55 weights split the width left after the fixed 25dp separator.
            Column(modifier = Modifier.weight(0.45f)) {
                // Bottom alignment plus the 3dp and 4dp bottom paddings lift the small "¥" and
                // strike price roughly to the large price's baseline.
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = "¥",
                        color = PriceRed,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(bottom = 3.dp),
                    )
                    // A blank price falls back to "--", so the "¥" never stands alone.
                    Text(
                        text = info.displayPrice.ifBlank { "--" },
                        color = PriceRed,
                        fontSize = 29.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The strike-through price has no blank fallback. A blank displayStrikePrice
                    // with showCostPrice set shows a bare "¥".
                    if (info.showCostPrice) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "¥" + info.displayStrikePrice,
                            color = Color(0xFF8A96A8),
                            fontSize = 13.sp,
                            textDecoration = TextDecoration.LineThrough,
                            modifier = Modifier.padding(bottom = 4.dp),
                        )
                    }
                }
                // The promo label is prefixed only when promoEligible is set and the label is not
                // blank. The colour follows promoEligible alone, so an eligible user with a blank
                // label still sees red text.
                Text(
                    text = if (info.promoEligible && info.promoLabel.isNotBlank()) "${info.promoLabel} · 开通当前考场" else "开通当前考场",
                    color = if (info.promoEligible) PriceRed else SubGray,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }

            Box(
                modifier = Modifier
                    .padding(horizontal = 12.dp)
                    .width(1.dp)
                    .height(38.dp)
                    .background(Color(0xFFE7ECF3)),
            )

            // Taps are ignored while isConfirmingPaid is true, so the buy sheet cannot be reopened
            // during payment confirmation. The label below switches to match the same flag.
            Box(
                modifier = Modifier
                    .weight(0.55f)
                    .heightIn(min = 54.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(BrandRed)
                    .clickable(enabled = !uiState.value.isConfirmingPaid) { model.openBuySheet(openSheetFlag) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (uiState.value.isConfirmingPaid) "确认开通中…" else "立即开通 ›",
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
