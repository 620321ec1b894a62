/*
 * Builds the profile tab: a header with avatar and name, study stats for the chosen subject and
 * driver, a grid of VIP perks, and a list of entry rows that mostly just call onOpenRoute. The
 * user fields come from parsing session.userJson once per JSON string. The stats come from a
 * ProfileStatsViewModel whose key is built from subject, driver and login state, and the stats
 * reload on every ON_RESUME. The activation dialog and the gift claim share one busy flag, so only
 * one of those two calls can start at a time.
 */
package cn.elrozo.student.ui.main

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.R
import cn.elrozo.student.data.practical.PracticalSelection
import cn.elrozo.student.data.practical.PracticalSelectionStore
import cn.elrozo.student.data.purchase.PurchaseRepository
import cn.elrozo.student.data.session.AuthSession
import cn.elrozo.student.data.theory.PracticeKey
import cn.elrozo.student.data.theory.TheoryRepository
import cn.elrozo.student.data.user.UserRepository
import cn.elrozo.student.ui.theme.brandOrange
import cn.elrozo.student.ui.theme.pageBackground
import cn.elrozo.student.ui.theme.textSecondary
import coil.compose.AsyncImage
import com.google.gson.JsonParser
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Dark text colour for names, titles and stat values; VipGold draws the text on the VIP card.
 */
private val ProfileInk = Color(0xFF09264B)
private val VipGold = Color(0xFFF3CB82)

// VIP 会员权益，按 VipFeatureIcon 的顺序排列。
private val PROFILE_VIP_FEATURES = listOf(
    ProfileVipFeature(VipFeatureIcon.Stack, "精选500题"),
    ProfileVipFeature(VipFeatureIcon.Monitor, "真实考场模拟"),
    ProfileVipFeature(VipFeatureIcon.Paper, "考前密卷"),
    ProfileVipFeature(VipFeatureIcon.ShieldCheck, "不过补偿"),
    ProfileVipFeature(VipFeatureIcon.Bulb, "通关技巧"),
    ProfileVipFeature(VipFeatureIcon.PlayBox, "视频精讲"),
    ProfileVipFeature(VipFeatureIcon.NoAds, "免广告"),
    ProfileVipFeature(VipFeatureIcon.Compass3D, "3D练车"),
    ProfileVipFeature(VipFeatureIcon.Target, "考点精练"),
    ProfileVipFeature(VipFeatureIcon.MapPin, "考场路线"),
    ProfileVipFeature(VipFeatureIcon.Headlight, "灯光模拟"),
)

/**
 * 个人中心：头像与昵称、学习统计、VIP 权益、激活码、礼包、客服二维码和各设置入口。
 */
@Composable
fun ProfileScreen(
    paddingValues: PaddingValues,
    session: AuthSession?,
    isMember: Boolean,
    practicalSelectionStore: PracticalSelectionStore,
    purchaseRepository: PurchaseRepository,
    theoryRepository: TheoryRepository,
    userRepository: UserRepository,
    onOpenRoute: (String) -> Unit,
) {
    // Context and scope are handed to the suspend helpers; the scope is cancelled when
    // ProfileScreen leaves composition, and any launched gift, activation or QR job goes with it.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loggedIn = session != null
    // Keyed on the JSON string, so it is parsed again only when that string changes; a null
    // session gives a null user, and the header falls back to its defaults.
    val user = remember(session?.userJson) { session?.userJson?.let(::parseProfileUser) }
    // The default PracticalSelection() is shown until the store's flow emits its first value.
    val selection by practicalSelectionStore.selection.collectAsState(initial = PracticalSelection())
    // 统计只支持科一与科四；其他科目按科一统计。
    val subject = selection.studySubject.takeIf { it == "k1" || it == "k4" } ?: "k1"
    // Each part of the key picks a separate model instance; for example, subject k4 while logged
    // in gives a key ending in "-true". Switching subject, driver or login state therefore yields
    // a fresh model with a new PracticeKey instead of reusing the old stats.
    val statsModel: ProfileStatsViewModel = viewModel(
        key = "profile-stats-$subject-${selection.driver}-$loggedIn",
        factory = ProfileStatsViewModel.factory(theoryRepository, userRepository, PracticeKey(subject, selection.driver), loggedIn)
    )
    val statsState by statsModel.state.collectAsState()
    // The model lives in the main entry: reload the stats each time the tab shows again.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on owner and model: when a new key yields a new model, the old effect is disposed and
    // a fresh observer is registered for the new model.
    DisposableEffect(lifecycleOwner, statsModel) {
        // Adding the observer while the lifecycle is already resumed replays ON_RESUME, so retry
        // also runs once when the effect starts.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) statsModel.retry() }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The dispose result built from owner and observer is what this effect hands back to
        // Compose when it leaves or restarts.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // This takes the raw studySubject, not the k1/k4 value used for the stats above.
    val isVip = rememberHasVip(purchaseRepository, selection.studySubject, loggedIn)

    // Dialog state: visibility, typed code and error text; none of these is cleared on cancel, so
    // reopening the dialog shows the last input.
    val showActivation = remember { mutableStateOf(false) }
    val activationCode = remember { mutableStateOf("") }
    val activationError = remember { mutableStateOf("") }
    // Shared busy flag: while true, gift taps are ignored and the activation confirm button is
    // disabled.
    val profileActionWorking = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .padding(paddingValues)
            .verticalScroll(rememberScrollState())
    ) {
        // 头部：头像、昵称与 uid；未登录时点击去登录。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .clickable { onOpenRoute(if (loggedIn) "pages/user/userInfo" else "pages/user/login") }
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank avatar gives a null model, so the default drawable shows through fallback;
            // the same drawable covers loading and load failure.
            AsyncImage(
                model = user?.avatar?.takeIf { it.isNotBlank() },
                contentDescription = "头像",
                modifier = Modifier.size(60.dp).clip(CircleShape),
                placeholder = painterResource(R.drawable.profile_default_avatar),
                error = painterResource(R.drawable.profile_default_avatar),
                fallback = painterResource(R.drawable.profile_default_avatar),
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Logged in with a blank or missing nickname shows "学员"; logged out always shows
                // "点击登录", whatever the JSON holds.
                Text(
                    text = if (loggedIn) user?.nickname?.ifBlank { null } ?: "学员" else "点击登录",
                    color = ProfileInk,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold
                )
                // isNullOrBlank on the nullable chain also hides the ID line when the user failed
                // to parse into a null.
                if (loggedIn && !user?.uid.isNullOrBlank()) {
                    Text("ID：${user?.uid}", color = textSecondary, fontSize = 13.sp)
                }
            }
            if (isVip) Text("VIP", color = brandOrange, fontWeight = FontWeight.Bold)
        }

        // 学习统计
        Surface(color = Color.White, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            Column(modifier = Modifier.padding(16.dp)) {
                // The title follows the clamped subject, so any subject other than k4 is titled as
                // 科目一.
                Text(if (subject == "k1") "科目一学习统计" else "科目四学习统计", color = ProfileInk, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(12.dp))
                val stats = statsState.stats
                // Loading is checked first, so old stats are hidden while a resume-triggered retry
                // runs; a null result then shows the model's error or a default message.
                when {
                    statsState.isLoading -> Text("加载中…", color = textSecondary, fontSize = 13.sp)
                    // Tapping the error text calls retry, the same call the ON_RESUME observer
                    // makes.
                    stats == null -> Text(
                        statsState.error ?: "学习统计加载失败",
                        color = textSecondary,
                        fontSize = 13.sp,
                        modifier = Modifier.clickable(onClick = statsModel::retry)
                    )
                    else -> {
                        Row(modifier = Modifier.fillMaxWidth()) {
                            ProfileStat("${stats.answeredCount}", "已做题", Modifier.weight(1f))
                            // Locale.US keeps ASCII digits; "%.0f%%" rounds, so 87.6 shows as
                            // "88%".
                            ProfileStat(String.format(Locale.US, "%.0f%%", stats.accuracyPercent), "正确率", Modifier.weight(1f))
                            // The average is rounded to a whole number, for example 91.5 shows as
                            // "92".
                            ProfileStat(String.format(Locale.US, "%.0f", stats.examAverage), "考试均分", Modifier.weight(1f))
                        }
                        Spacer(modifier = Modifier.height(10.dp))
                        Row(modifier = Modifier.fillMaxWidth()) {
                            // These stat routes carry subject and driver; errors and favourites
                            // share the history page and differ only in mode.
                            ProfileStat("${stats.examCount}", "考试次数", Modifier.weight(1f), onClick = { onOpenRoute("pages/answer/imitate?subject=$subject&driver=${selection.driver}") })
                            ProfileStat("${stats.errorCount}", "错题", Modifier.weight(1f), onClick = { onOpenRoute("pages/answer/history?subject=$subject&driver=${selection.driver}&mode=error") })
                            ProfileStat("${stats.favoriteCount}", "收藏", Modifier.weight(1f), onClick = { onOpenRoute("pages/answer/history?subject=$subject&driver=${selection.driver}&mode=favorite") })
                        }
                        // The warning only shows next to stats that did load, never in the loading
                        // or error branches.
                        statsState.warning?.let { Text(it, color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }
                    }
                }
            }
        }

        // VIP 权益
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            // matchParentSize sizes the backdrop to the Column of perks without changing the Box's
            // measured size.
            VipCardBackdrop(modifier = Modifier.matchParentSize())
            Column(modifier = Modifier.padding(16.dp)) {
                // isVip, not the isMember parameter, picks this heading and the VIP badge.
                Text(if (isVip) "VIP 会员权益" else "开通 VIP 享全部权益", color = VipGold, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(10.dp))
                // Eleven features in rows of four give rows of 4, 4 and 3.
                PROFILE_VIP_FEATURES.chunked(4).forEach { row ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        row.forEach { feature ->
                            Text(feature.label, color = VipGold, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        }
                        // Pads short rows with weighted spacers, so the 3-item last row gets one
                        // spacer and its labels line up with the columns above.
                        repeat(4 - row.size) { Spacer(modifier = Modifier.weight(1f)) }
                    }
                }
            }
        }

        // 功能入口
        Surface(color = Color.White, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            Column {
                ProfileRow("激活码兑换") {
                    // Logged-out users are routed to a native activation page instead of getting
                    // the dialog.
                    if (loggedIn) showActivation.value = true else onOpenRoute("native/activation")
                }
                ProfileRow("领取 VIP 礼包") {
                    // Logged-out users go to the gift page; logged-in taps start a claim only when
                    // no action is running.
                    if (!loggedIn) onOpenRoute("pages/user/gift")
                    else if (!profileActionWorking.value) {
                        // The flag is set before launch so that a second tap arriving before the
                        // coroutine starts is already blocked; the flag state itself is handed to
                        // claimGift.
                        profileActionWorking.value = true
                        scope.launch { claimGift(userRepository, context, profileActionWorking) }
                    }
                }
                ProfileRow("我的订单") { onOpenRoute("pages/user/orderlist") }
                ProfileRow("我的约课") { onOpenRoute("pages/class/index") }
                ProfileRow("预约练车") { onOpenRoute("pages/class/coach") }
                ProfileRow("不过补偿") { onOpenRoute("pages/index/submitQus") }
                ProfileRow("我的消息") { onOpenRoute("pages/user/message") }
                ProfileRow("学车进度") { onOpenRoute("pages/user/launch") }
                ProfileRow("联系客服（保存二维码）") {
                    // This row ignores the busy flag, so each tap launches its own save.
                    scope.launch { saveCustomerServiceQr(context) }
                }
                ProfileRow("给我们评分") { onOpenRoute("market://details") }
                ProfileRow("个性化推荐") { onOpenRoute("pages/user/privacy") }
                ProfileRow("关于我们") { onOpenRoute("pages/user/about") }
                // Only the last row drops its divider, so the card ends without a line.
                ProfileRow("设置", showDivider = false) { onOpenRoute("pages/user/setting") }
            }
        }
        Spacer(modifier = Modifier.height(24.dp))
    }

    // The dialog sits outside the scrolling Column and overlays the whole screen.
    if (showActivation.value) {
        AlertDialog(
            onDismissRequest = { showActivation.value = false },
            title = { Text("激活码兑换") },
            text = {
                Column {
                    // Each edit clears the error, so a message goes away as soon as the user
                    // starts typing again.
                    OutlinedTextField(
                        value = activationCode.value,
                        onValueChange = {
                            activationCode.value = it
                            activationError.value = ""
                        },
                        singleLine = true,
                        placeholder = { Text("请输入激活码") }
                    )
                    // The blank check means the empty initial error never takes space.
                    if (activationError.value.isNotBlank()) {
                        Text(activationError.value, color = Color(0xFFE5484D), fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !profileActionWorking.value,
                    onClick = {
                        val code = activationCode.value.trim()
                        if (code.isBlank()) {
                            // A code that is empty or only spaces sets this error and starts no
                            // request; trimming also strips padding before the code is sent.
                            activationError.value = "请输入激活码"
                        } else {
                            // The button disables at once, before the coroutine runs.
                            profileActionWorking.value = true
                            scope.launch {
                                // activateCode receives the route callback and all four dialog
                                // states, so it can update input, visibility, error and busy flag
                                // itself.
                                activateCode(
                                    userRepository, code, context, onOpenRoute,
                                    activationCode, showActivation, activationError, profileActionWorking,
                                )
                            }
                        }
                    }
                ) { Text("兑换") }
            },
            dismissButton = { TextButton(onClick = { showActivation.value = false }) { Text("取消") } }
        )
    }
}

@Composable
private fun ProfileStat(value: String, label: String, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    // Only the second stats row passes onClick, so the first-row figures are not tappable.
    Column(
        modifier = if (onClick != null) modifier.clickable(onClick = onClick) else modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(value, color = ProfileInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(label, color = textSecondary, fontSize = 12.sp)
    }
}

@Composable
private fun ProfileRow(label: String, showDivider: Boolean = true, onClick: () -> Unit) {
    // The divider sits inside the clickable Column, so the tap area includes it.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = ProfileInk, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text("›", color = textSecondary, fontSize = 18.sp)
        }
        // The 16dp start padding indents the divider to line up with the label text.
        if (showDivider) HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEEEEEE), modifier = Modifier.padding(start = 16.dp))
    }
}

// Reads nickname, uid (id, member_id or memberId, as AuthSession.memberId) and avatar from the stored user JSON; a parse error gives blank fields.
private fun parseProfileUser(userJson: String): ProfileUser = runCatching {
    // asJsonObject throws for JSON that is not an object, and runCatching turns that into the
    // blank result.
    val json = JsonParser.parseString(userJson).asJsonObject
    // A missing key and a JSON null both give ""; a nested object or array makes asString throw,
    // which blanks every field, not just that one.
    fun text(key: String) = json.get(key)?.takeUnless { it.isJsonNull }?.asString.orEmpty()
    // The first non-blank ID wins: {"id":"","member_id":42} gives uid "42", because asString
    // renders the number.
    ProfileUser(nickname = text("nickname"), uid = sequenceOf("id", "member_id", "memberId").map(::text).firstOrNull { it.isNotBlank() }.orEmpty(), avatar = text("head_portrait"))
}.getOrElse { ProfileUser("", "", "") }
