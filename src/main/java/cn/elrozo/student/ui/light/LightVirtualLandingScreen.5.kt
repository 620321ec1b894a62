package cn.elrozo.student.ui.light

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val DeepNavy = Color(0xFF09264B)
private val SubGray = Color(0xFF6B7890)
private val MutedNote = Color(0xFF7D899E)
private val BrandRed = Color(0xFFF63139)
private val PriceRed = Color(0xFFF33138)
private val DividerGray = Color(0xFFDFE5ED)

// ================== 购买确认底部浮窗 ==================
@Composable
private fun ColumnScope.LightBuyConfirmSheetContent(
    subtitle: String,
    upgradePrice: String,
    discountTag: String,
    price: String,
    originalPrice: String,
    loggedIn: Boolean,
    onUpgrade: () -> Unit,
    onClose: () -> Unit,
    onPay: () -> Unit,
) {
    // navigationBarsPadding keeps the pay button above the system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 18.dp)
            .padding(bottom = 18.dp)
    ) {
        // The handle and the close button overlap at the top of one Box, centered and end-aligned
        // respectively.
        Box(modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)) {
            // 拖拽条（居中）
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .size(width = 44.dp, height = 4.5.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFBDBFC3))
            )
            // 关闭 ×
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(40.dp)
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center
            ) {
                // The two corner-to-corner diagonals of a 15dp square draw the ×. The enclosing
                // 40dp box gives a larger touch target than the glyph.
                Canvas(modifier = Modifier.size(15.dp)) {
                    // The stroke width is converted to pixels because drawLine takes pixel units.
                    val s = 2.dp.toPx()
                    drawLine(Color(0xFF475569), Offset(0f, 0f), Offset(size.width, size.height), s, StrokeCap.Round)
                    drawLine(Color(0xFF475569), Offset(size.width, 0f), Offset(0f, size.height), s, StrokeCap.Round)
                }
            }
        }

        // 标题
        Text(
            text = "开通3D实景模拟",
            modifier = Modifier.padding(horizontal = 4.dp),
            color = DeepNavy, fontSize = 23.sp, fontWeight = FontWeight.Bold
        )
        Text(
            text = subtitle,
            modifier = Modifier.padding(start = 4.dp, top = 6.dp, end = 4.dp),
            color = SubGray, fontSize = 14.sp
        )
        Spacer(Modifier.height(16.dp))

        // 权益框
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFF5F8FC))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            BenefitItem("3D实景模拟", "第一视角驾驶舱，还原真实旋钮与拨杆手势")
            BenefitItem("新手引导与模拟考试", "8步操作引导 + 随机5题实景模拟考")
            BenefitItem("本考场全套灯光题库", "同步考场语音指令与评判标准")
        }

        Text(
            text = "仅限当前考场使用，更换考场需另行开通",
            modifier = Modifier.padding(start = 4.dp, top = 12.dp),
            color = MutedNote, fontSize = 12.sp
        )

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 14.dp),
            thickness = 1.dp, color = DividerGray
        )

        // 支付区：实付价 + 价格/原价 + 立即支付
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Column {
                // Bottom alignment lines up the box bottoms. The bottom paddings on the smaller
                // texts (5, 3 and 4 dp) lift them toward the baseline of the 28sp price.
                Row(verticalAlignment = Alignment.Bottom) {
                    Text("实付", color = SubGray, fontSize = 14.sp,
                        modifier = Modifier.padding(bottom = 5.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("¥", color = PriceRed, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(bottom = 3.dp))
                    // A blank price shows "--" so the large price slot never renders empty next to
                    // the currency sign.
                    Text(text = price.ifBlank { "--" },
                        color = PriceRed, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    // The struck-through original price and its gap appear only when one is given.
                    // The "¥" is added here, so callers pass the bare number.
                    if (originalPrice.isNotBlank()) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = "¥$originalPrice",
                            modifier = Modifier.padding(bottom = 4.dp),
                            color = Color(0xFF8A96A8), fontSize = 12.sp,
                            textDecoration = TextDecoration.LineThrough
                        )
                    }
                }
                // The discount line is omitted entirely when blank, so the price column shrinks to
                // one row.
                if (discountTag.isNotBlank()) {
                    Text(discountTag, color = PriceRed, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.width(16.dp))
            // weight(1f) gives the pay button all width left after the price column and the 16dp
            // spacer, so longer prices narrow the button.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(BrandRed)
                    .clickable(onClick = onPay),
                contentAlignment = Alignment.Center
            ) {
                // Only the label depends on loggedIn. onPay fires in both states, so the caller
                // must route a logged-out tap to login.
                Text(
                    text = if (loggedIn) "立即支付" else "登录后支付",
                    color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold
                )
            }
        }

        // 升级条：升级到全科目 VIP
        if (upgradePrice.isNotBlank()) {
            // The spacer sits inside the upgradePrice check, so no stray gap remains when the
            // upgrade strip is hidden.
            Spacer(Modifier.height(10.dp))
            // clickable comes before padding, so the whole strip including its padding is
            // tappable. The clip comes first so background and ripple follow the rounded corners.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFFFFF7E8))
                    .border(1.dp, Color(0xFFF3CB82), RoundedCornerShape(10.dp))
                    .clickable(onClick = onUpgrade)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weighting the text column lets long copy wrap instead of pushing "去升级 ›" off the
                // row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "更划算：全科目 3 年含赔 VIP 券后 ¥$upgradePrice",
                        color = Color(0xFF5D3A00), fontSize = 13.sp, fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "含科一/科四不过赔付 + 全国考场 3D 灯光通用",
                        color = Color(0xFF8A611C), fontSize = 11.sp
                    )
                }
                Text(
                    text = "去升级 ›",
                    color = Color(0xFFD93025), fontSize = 13.sp, fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
