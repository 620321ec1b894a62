/*
 * Builds the Compose UI for a practice screen that lists numbered must-learn and optional page
 * buttons, along with shared theory headers, a VIP access notice, an error panel and a list
 * button. Vip500Screen gets one ViewModel for the page catalog and one for the purchase gate,
 * collects both states and shows a spinner, an error panel or the catalog. Each page tap goes
 * through openPremium, which uses the login flag and gate state to call onLogin, onBuy or
 * onPractice. The gate is refreshed on first composition and again whenever loggedIn changes.
 */
package cn.elrozo.student.ui.answer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.purchase.PurchaseRepository
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.TheoryRepository
import cn.elrozo.student.ui.components.UniNavigationBar
import cn.elrozo.student.ui.theme.BrandBlue
import cn.elrozo.student.ui.theme.TextSecondary
import java.time.Year

@Composable
fun Vip500Screen(
    theoryRepository: TheoryRepository,
    purchaseRepository: PurchaseRepository,
    practiceKey: PracticeKey,
    loggedIn: Boolean,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onBuy: () -> Unit,
    onPractice: (Int, String) -> Unit,
) {
    // The key holds both driver and subject, so each combination gets its own ViewModel instance.
    // viewModel() returns an existing instance for a matching key and uses the factory only when
    // it creates one, so a fixed key would keep the first practiceKey.
    val practiceViewModel: Vip500ViewModel = viewModel(
        key = "vip500-${practiceKey.driver}-${practiceKey.subject}",
        factory = Vip500ViewModel.factory(theoryRepository, practiceKey),
    )
    // loggedIn is part of the key, so a change in login state builds a new gate ViewModel through
    // the factory with the new flag instead of reusing the one made under the old value.
    val gateViewModel: PurchaseGateViewModel = viewModel(
        key = "vip-gate-${practiceKey.subject}-$loggedIn",
        factory = PurchaseGateViewModel.factory(purchaseRepository, practiceKey.subject, loggedIn),
    )
    val state by practiceViewModel.state.collectAsState()
    val gate by gateViewModel.state.collectAsState()
    // Keyed on subject and driver, so switching either resets the optional list to its collapsed
    // form; rememberSaveable also keeps the expanded choice across recreation.
    var showAll by rememberSaveable(practiceKey.subject, practiceKey.driver) { mutableStateOf(false) }
    BackHandler(onBack = onBack)
    LaunchedEffect(loggedIn) { gateViewModel.refresh() }
    Column(Modifier.fillMaxSize().background(Color.White).navigationBarsPadding()) {
        UniNavigationBar(onBack, "精选速记")
        when {
            state.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(40.dp))
            // state is a delegated property, so error cannot be smart-cast to non-null here;
            // orEmpty gives ErrorPanel a String.
            state.error != null -> ErrorPanel(state.error.orEmpty(), practiceViewModel::retry)
            else -> state.catalog?.let { catalog ->
                Spacer(Modifier.height(20.dp))
                // weight(1f) gives the two page columns whatever height the header, spacer,
                // divider strip and tips leave, so the tips stay below the lists.
                Box(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp)) {
                    Row(Modifier.fillMaxSize()) {
                    VipPageColumn(
                        title = "必学题",
                        count = catalog.mustPages,
                        color = Color(0xFF3388FF),
                        textColor = Color.White,
                        modifier = Modifier.weight(1f),
                        onItemClick = { page -> openPremium(loggedIn, gate, onLogin, onBuy) { onPractice(5, page.toString()) } },
                    )
                    // The vertical divider has a fixed 380dp height and does not follow the height
                    // of the lists.
                    Box(Modifier.width(1.dp).height(380.dp).background(Color(0xFFE8EEF5)))
                    VipPageColumn(
                        title = "选学题",
                        count = if (showAll) catalog.optionalPages else minOf(5, catalog.optionalPages),
                        color = Color(0xFFF1F5F9),
                        textColor = Color(0xFF475569),
                        modifier = Modifier.weight(1f),
                        onItemClick = { page -> openPremium(loggedIn, gate, onLogin, onBuy) { onPractice(6, page.toString()) } },
                        showMore = !showAll && catalog.optionalPages > 5,
                        onMore = { showAll = true },
                    )
                    }
                }
                Box(Modifier.fillMaxWidth().height(6.dp).background(Color(0xFFF5F7FB)))
                Vip500Tips(Modifier.fillMaxWidth().padding(16.dp))
            }
        }
    }
}

@Composable
private fun VipPageColumn(
    title: String,
    count: Int,
    color: Color,
    textColor: Color,
    modifier: Modifier,
    showMore: Boolean = false,
    onMore: () -> Unit = {},
    onItemClick: (Int) -> Unit,
) {
    // Each column scrolls on its own. fillMaxSize fills the weighted share that the caller's
    // modifier passes in.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(30.dp),
        contentPadding = PaddingValues(bottom = 36.dp),
    ) {
        // Labels and callbacks are 1-based: index 0 becomes "必学题1" and onItemClick(1).
        items(count) { index ->
            VipPageButton("${title}${index + 1}", color, textColor) { onItemClick(index + 1) }
        }
        // The expand button is added after the numbered items and uses the column's colours.
        if (showMore) {
            item { VipPageButton("更多", color, textColor, onMore) }
        }
    }
}

@Composable
private fun VipPageButton(label: String, color: Color, textColor: Color, onClick: () -> Unit) {
    // Each button has a fixed 113×38dp size, whatever the label length, and the whole rounded box
    // takes the tap.
    Box(
        Modifier
            .width(113.dp)
            .height(38.dp)
            .background(color, RoundedCornerShape(7.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun PlainTheoryBackHeader(onBack: () -> Unit, title: String = "") = UniNavigationBar(onBack, title)

@Composable
private fun Vip500Tips(modifier: Modifier = Modifier) {
    val red = Color(0xFFEF4444)
    Column(modifier) {
        Text("温馨提示", color = Color(0xFF1F2329), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            buildAnnotatedString {
                // The year comes from the device clock each time this text is composed.
                append("1. 软件题库已同步更新至${Year.now().value}年最新，")
                withStyle(SpanStyle(color = red, fontWeight = FontWeight.SemiBold)) { append("左侧蓝色必学题建议每套全部学完。") }
            },
            color = Color(0xFF475569),
            fontSize = 13.sp,
            lineHeight = 22.sp,
        )
        Text("2. 模拟考试能连续 5 次稳定达到 95 分以上，即可放心参加正式考试。", color = Color(0xFF475569), fontSize = 13.sp, lineHeight = 22.sp)
        Text("3. 若模拟成绩尚未稳定，建议把右侧选学题一并巩固练习。", color = Color(0xFF475569), fontSize = 13.sp, lineHeight = 22.sp)
    }
}

@Composable
fun TheoryHeader(
    title: String,
    onBack: () -> Unit,
    subtitle: String = "",
    onSubtitleClick: (() -> Unit)? = null,
) {
    // A 48dp bar holds a back target on the left, a centred title and an optional action on the
    // right, with a 0.5dp divider under it.
    Column(Modifier.fillMaxWidth().background(Color.White)) { Box(Modifier.fillMaxWidth().height(48.dp)) {
        Box(Modifier.align(Alignment.CenterStart).size(48.dp).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(22.dp)) {
                val c = Color(0xFF303133)
                // The chevron is two round-capped lines that meet at 34% of the width and half the
                // height, forming a left-pointing arrow.
                drawLine(c, Offset(size.width * .66f, size.height * .2f), Offset(size.width * .34f, size.height * .5f), 1.8.dp.toPx(), StrokeCap.Round)
                drawLine(
                    c,
                    Offset(size.width * .34f, size.height * .5f),
                    Offset(size.width * .66f, size.height * .8f),
                    1.8.dp.toPx(),
                    StrokeCap.Round,
                )
            }
        }
        // The 72dp horizontal padding keeps the centred title clear of the 48dp back target and
        // the right-hand action; longer titles are cut to one line with an ellipsis.
        Text(
            title,
            Modifier.align(Alignment.Center).padding(horizontal = 72.dp),
            color = Color(0xFF111111),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The action appears only when the subtitle has non-blank text and a click handler is
        // given.
        if (subtitle.isNotBlank() && onSubtitleClick != null) {
            Box(
                Modifier
                    .align(Alignment.CenterEnd)
                    .height(48.dp)
                    .clickable(onClick = onSubtitleClick)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(subtitle, color = BrandBlue, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFFEEEEEE)))
    }
}

@Composable
fun VipAccessNotice(gate: PurchaseGateUiState, loggedIn: Boolean, onRetry: () -> Unit) {
    // The checks run in order, so login state comes first, then loading, then error, then hasVip.
    // For example, a logged-in user whose gate has an error sees the failure text even if hasVip
    // is true.
    val text = when {
        !loggedIn -> "登录后核验 VIP 权益"
        gate.isLoading -> "正在核验 VIP 权益…"
        gate.error != null -> "权益状态加载失败，已保持锁定：${gate.error}"
        gate.hasVip -> "VIP 权益已由服务端确认"
        else -> "当前科目 VIP 未开通"
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(10.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            Modifier.weight(1f),
            color = if (gate.hasVip) Color(0xFF13A765) else TextSecondary,
        )
        // Retry is offered only when the gate reports an error.
        if (gate.error != null) {
            Text("重试", Modifier.clickable(onClick = onRetry), color = BrandBlue)
        }
    }
}

@Composable
fun ErrorPanel(message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            message,
            color = TextSecondary,
        )
        Button(onRetry, Modifier.padding(top = 12.dp)) { Text("重试") }
    }
}

@Composable
fun TheoryListButton(label: String, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row takes taps, not just the text.
    Text(label, Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(16.dp))
}

/**
 * Chooses one action from the login flag and the gate state. Not logged in always calls onLogin,
 * whatever the gate says. Once logged in, example: isLoading false, error null, hasVip true calls
 * onOpen, while the same state with hasVip false calls onBuy.
 */
fun openPremium(loggedIn: Boolean, gate: PurchaseGateUiState, onLogin: () -> Unit, onBuy: () -> Unit, onOpen: () -> Unit) {
    when {
        !loggedIn -> onLogin()
        // While the gate is loading or has failed, nothing opens.
        gate.isLoading || gate.error != null -> Unit
        gate.hasVip -> onOpen()
        else -> onBuy()
    }
}
