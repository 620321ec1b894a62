/*
 * Shows a landscape exam-intro screen with the numbered rules on the left and the exam desk
 * details and a start button on the right. It builds a PurchaseGateViewModel keyed on subject and
 * VIP flag, collects its state, and refreshes it whenever isVip changes. The start button is
 * dimmed and disabled while that state is loading or holds an error; otherwise a tap goes through
 * openPremium with the login, buy and start callbacks. The screen forces landscape while composed
 * and sets portrait again on dispose and just before onStart.
 */
package cn.elrozo.student.ui.answer

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.purchase.PurchaseRepository

/**
 * Used both as the row fill and as the inner fill in realExamOuterBorder, so the frame colour
 * shows only in the 1dp inset.
 */
private val RealExamBackground = Color(0xFFF4F3EE)

/**
 * Shown top to bottom in the left column; each string carries its own number prefix, so list order
 * must match that numbering.
 */
private val REAL_EXAM_RULES = listOf(
    "1.遵守考场纪律。服从监考人员指挥。",
    "2.进入考场、手机关机。禁止抽烟，禁止吃零食。",
    "3.未经工作人员允许，考生禁止随意出入考场。",
    "4.考场内禁止大声喧哗，禁止随意走动。",
    "5.考试中认真答题，不准交头接耳。",
    "6.考试中不准冒名顶替，不准弄虚作假。",
    "7.注意考场卫生，禁止随地吐痰，禁止乱扔纸肩。",
    "8.爱护公物及考试设备。",
)

@Composable
fun RealExamIntroScreen(
    purchaseRepository: PurchaseRepository,
    subject: String,
    isVip: Boolean,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onBuy: () -> Unit,
    onStart: () -> Unit,
) {
    // The key contains subject and isVip, so a change to either gives a separate ViewModel built
    // by the factory with the new values, e.g. isVip going false to true asks for
    // "real-exam-gate-<subject>-true" instead of reusing the old instance.
    val purchaseGateViewModel = viewModel<PurchaseGateViewModel>(
        key = "real-exam-gate-$subject-$isVip",
        factory = PurchaseGateViewModel.factory(
            purchaseRepository,
            subject,
            isVip,
        ),
    )
    // Every emission recomposes the screen; only isLoading and error are read here, and the whole
    // state is handed to openPremium.
    val purchaseUiState by purchaseGateViewModel.state.collectAsState()
    // Null when no Activity is found in the context chain; every orientation call below uses ?.
    // and is then skipped.
    val activity = LocalContext.current.findActivity()

    // Keyed on activity, so a new activity first runs onDispose for the old one, then sets
    // landscape. Leaving composition always sets portrait rather than the orientation held before.
    DisposableEffect(activity) {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        onDispose {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    // Routes the system back gesture to the same onBack as the on-screen arrow while this screen
    // is composed.
    BackHandler(onBack = onBack)

    // Runs on first composition and again on each isVip change; since isVip is also in the
    // ViewModel key, refresh hits the instance that matches the current flag.
    LaunchedEffect(isVip) {
        purchaseGateViewModel.refresh()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(107.dp)
                .background(Color.White)
        ) {
            // Padding comes after clickable, so the padded area is part of the touch target.
            Text(
                text = "‹",
                color = Color(0xFF333333),
                fontSize = 31.sp,
                fontWeight = FontWeight.Light,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .clickable(onClick = onBack)
                    .padding(start = 13.dp, end = 22.dp, bottom = 6.dp)
            )
        }

        // weight(1f) gives this row all height left below the 107dp header.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(RealExamBackground)
                .realExamOuterBorder()
        ) {
            // 0.448 and 0.552 add up to 1, so the two columns split whatever width remains after
            // the 1dp divider.
            Column(
                modifier = Modifier
                    .weight(0.448f)
                    .fillMaxHeight()
                    .padding(start = 20.dp, top = 10.dp, end = 18.dp)
            ) {
                Text(
                    text = "考试须知:",
                    color = Color.Black,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(bottom = 19.dp)
                )
                REAL_EXAM_RULES.forEach { rule ->
                    Text(
                        text = rule,
                        color = Color.Black,
                        fontSize = 11.2.sp,
                        lineHeight = 17.5.sp,
                        modifier = Modifier.padding(bottom = 7.3.dp)
                    )
                }
            }

            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(Color(0xFF39392A))
            )

            Column(
                modifier = Modifier
                    .weight(0.552f)
                    .fillMaxHeight()
                    .padding(start = 20.dp, top = 10.dp, end = 18.dp)
            ) {
                Text(
                    text = "驾校理论考试01号考台",
                    color = Color.Black,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(bottom = 19.dp)
                )
                Text(
                    text = "身份证号：1306209091019206050",
                    color = Color.Red,
                    fontSize = 16.5.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(bottom = 7.dp)
                )
                Text(
                    text = "考生名字：百分驾考",
                    color = Color.Red,
                    fontSize = 16.5.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.height(26.dp))
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // An error is treated like loading: the button drops to 0.55 alpha and ignores
                    // taps until a refresh clears the error, so a failed load leaves it disabled.
                    val isGateLoading = purchaseUiState.isLoading || purchaseUiState.error != null
                    Box(
                        modifier = Modifier
                            .shadow(3.dp, RectangleShape)
                            .height(35.dp)
                            .background(
                                Color(0xFF01B7F5).copy(alpha = if (isGateLoading) 0.55f else 1f)
                            )
                            .clickable(enabled = !isGateLoading) {
                                // The last lambda sets portrait before onStart, so the orientation
                                // changes before navigation rather than waiting for this screen's
                                // onDispose.
                                openPremium(isVip, purchaseUiState, onLogin, onBuy) {
                                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                    onStart()
                                }
                            }
                            .padding(horizontal = 16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "开始考试",
                            color = Color.White,
                            fontSize = 17.5.sp
                        )
                    }
                }
                Spacer(Modifier.height(18.dp))
                Text(
                    text = "操作提示:每题考试答案确定后，点击【下一题】，电脑立即判定所选答案，如选择 错误，系统将提示正确答案，提示后不允许修改答案。",
                    color = Color.Black,
                    fontSize = 11.2.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }
}

/**
 * Order matters: the frame colour is painted, padding insets by 1dp, then the fill covers the
 * inside, leaving a 1dp frame at each edge.
 */
private fun Modifier.realExamOuterBorder(): Modifier {
    return background(Color(0xFF39392A))
        .padding(1.dp)
        .background(RealExamBackground)
}

/**
 * Follows baseContext through ContextWrapper layers until an Activity is found. Activity is itself
 * a ContextWrapper, so the check inside the loop catches it; a context that is not a wrapper ends
 * the loop with null.
 */
private fun Context.findActivity(): Activity? {
    var cursor = this
    while (cursor is ContextWrapper) {
        if (cursor is Activity) return cursor
        cursor = cursor.baseContext
    }
    return null
}
