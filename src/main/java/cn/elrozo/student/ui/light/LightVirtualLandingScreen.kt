package cn.elrozo.student.ui.light

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.R
import cn.elrozo.student.data.light.LightGroupEngine
import cn.elrozo.student.data.light.LightRepository
import cn.elrozo.student.data.practical.PracticalSelectionStore

private val PageBg = Color(0xFFF5F7FB)
private val DeepNavy = Color(0xFF09264B)
private val SubGray = Color(0xFF6B7890)
private val MutedNote = Color(0xFF7D899E)
private val BrandRed = Color(0xFFF63139)
private val PriceRed = Color(0xFFF33138)
private val Emerald = Color(0xFF0FA877)
private val EmeraldTint = Color(0xFFE6F8F1)
private val LinkBlue = Color(0xFF2563EB)
private val DividerGray = Color(0xFFDFE5ED)

@Composable
fun LightVirtualLandingScreen(
    repository: LightRepository,
    selectionStore: PracticalSelectionStore,
    loggedIn: Boolean,
    initialFieldId: String,
    onBack: () -> Unit,
    onOpenFreePractice: (String) -> Unit,
    onStart3D: (String) -> Unit,
    onRequireLogin: () -> Unit,
    onPay: (String, String) -> Unit,
    onFieldPicked: (String) -> Unit = {},
    onAlertAction: (String, String, String, String) -> Unit = { _, _, _, _ -> },
) {
    // The key includes initialFieldId, so each starting field gets its own ViewModel instance.
    // Re-entering with the same id reuses the existing instance and its state.
    val viewModel: LightVirtualLandingViewModel = viewModel(
        key = "light-landing-$initialFieldId",
        factory = LightVirtualLandingViewModel.factory(repository, selectionStore, initialFieldId),
    )
    val state by viewModel.state.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Set when the user leaves for a purchase flow, so the unlock status is re-checked on return.
    var awaitingPurchaseResult by remember { mutableStateOf(false) }

    // Runs on first composition and again each time loggedIn flips, because unlock status depends
    // on the login state.
    LaunchedEffect(loggedIn) {
        viewModel.refreshCurrentInfo()
    }
    // Keyed on loggedIn as well as the owner, so the observer is rebuilt whenever login changes.
    // Without that key, the lambda would keep the loggedIn value from its first composition. The
    // old observer is removed in onDispose before the new one is added, so events never fire
    // twice.
    DisposableEffect(lifecycleOwner, loggedIn) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START && awaitingPurchaseResult) {
                // Cleared before refreshing, so later ON_START events (such as returning from the
                // background) do not trigger another refresh or a second 3D launch.
                awaitingPurchaseResult = false
                viewModel.refreshCurrentInfo()
                // The && short-circuits, so resumeScheduled3DLaunchIfUnlocked is never called
                // while logged out. The field id is read from viewModel.state.value at event time
                // rather than from a value captured when this effect was set up.
                if (loggedIn && viewModel.resumeScheduled3DLaunchIfUnlocked()) {
                    onStart3D(viewModel.state.value.fieldId)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Recomputed on every recomposition from login, field and info. The hero card, status section
    // and bottom bar all branch on it.
    val unlocked = LightGroupEngine.is3DUnlocked(loggedIn, state.fieldId, state.info)
    // The purchase bar appears only for a field that has a lesson but is still locked. A field
    // without a lesson gets the upload prompt instead.
    val showBottomActionBar = state.hasLesson && !unlocked

    // System back goes to the same onBack handler as the top bar button.
    BackHandler(onBack = onBack)
    Box(modifier = Modifier.fillMaxSize().background(PageBg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            LandingTopBar("3D灯光练习", onBack)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp)
                    .padding(bottom = if (showBottomActionBar) 104.dp else 32.dp),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .border(0.5.dp, Color(0xFFEEF2F7), RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MapPinIcon(Modifier.size(15.dp), DeepNavy)
                    Spacer(Modifier.width(6.dp))
                    LightFieldSelectorBar(
                        state.fieldSelector,
                        DeepNavy,
                        SubGray,
                        Modifier.weight(1f),
                        14.sp,
                        "⌄",
                        viewModel::openFieldPicker,
                    )
                }
                Spacer(Modifier.height(18.dp))
                Text(
                    text = "上车前，先把\n3D灯光操作练熟",
                    fontSize = 31.sp,
                    fontWeight = FontWeight.Bold,
                    color = DeepNavy,
                    lineHeight = 40.sp,
                    letterSpacing = (-0.5).sp,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
                Spacer(Modifier.height(16.dp))

                // The width-to-height ratio is 1.126. For example, a 336dp-wide card is about
                // 298dp tall.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1.126f)
                        .clip(RoundedCornerShape(13.dp))
                        .clickable {
                            // An unlocked field starts 3D directly. Otherwise the buy sheet opens,
                            // and it is given loggedIn so it can show the right actions.
                            if (unlocked) {
                                onStart3D(state.fieldId)
                            } else {
                                viewModel.openBuySheet(loggedIn)
                            }
                        },
                ) {
                    Image(
                        painter = painterResource(R.drawable.light_home_simulator),
                        contentDescription = "3D实景模拟",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                    // The gradient is dark at the top, behind the white title, and clear through
                    // the middle. It darkens again toward the bottom so the feature strip stays
                    // legible over the photo.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(
                                Brush.verticalGradient(
                                    0f to Color(0xBF091D3A),
                                    0.36f to Color(0x4D091D3A),
                                    0.56f to Color.Transparent,
                                    0.78f to Color(0x33071529),
                                    1f to Color(0xD9061224),
                                ),
                            ),
                    )
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Column(modifier = Modifier.padding(start = 18.dp, top = 18.dp, end = 18.dp)) {
                            Text(
                                text = if (unlocked) "已开通" else "按考场开通",
                                fontSize = 13.sp,
                                color = if (unlocked) Color.White else DeepNavy,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .background(if (unlocked) Emerald else Color(0xFFCDE2FA))
                                    .padding(horizontal = if (unlocked) 14.dp else 12.dp, vertical = 4.dp),
                            )
                            Spacer(Modifier.height(10.dp))
                            Text(
                                text = "3D实景模拟",
                                fontSize = 31.sp,
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                text = "坐进驾驶位，跟着语音指令练实操",
                                fontSize = 14.sp,
                                color = Color(0xE6FFFFFF),
                                modifier = Modifier.padding(top = 6.dp),
                            )
                        }
                        Column(modifier = Modifier.fillMaxWidth()) {
                            if (unlocked) {
                                Box(
                                    modifier = Modifier
                                        .padding(start = 18.dp, bottom = 12.dp)
                                        .clip(CircleShape)
                                        .background(Color.White)
                                        .padding(horizontal = 16.dp, vertical = 7.dp),
                                ) {
                                    Text(
                                        text = "开始3D模拟 ›",
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = DeepNavy,
                                    )
                                }
                            }
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 50.dp)
                                    .background(Color(0xCC061326)),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                HeroFeatureItem("车内视角", Modifier.weight(1f)) {
                                    DrivingCarIcon(Modifier.size(14.dp), Color.White)
                                }
                                Box(
                                    Modifier
                                        .width(1.dp)
                                        .height(18.dp)
                                        .background(Color(0x33FFFFFF)),
                                )
                                HeroFeatureItem("灯光操作", Modifier.weight(1f)) {
                                    LightBulbIcon(Modifier.size(14.dp), Color.White)
                                }
                                Box(
                                    Modifier
                                        .width(1.dp)
                                        .height(18.dp)
                                        .background(Color(0x33FFFFFF)),
                                )
                                HeroFeatureItem("模拟考试", Modifier.weight(1f)) {
                                    PaperListIcon(Modifier.size(14.dp), Color.White)
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 152.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(Color.White)
                        .border(0.5.dp, Color(0xFFEBF0F6), RoundedCornerShape(13.dp))
                        .clickable { onOpenFreePractice(state.fieldId) },
                ) {
                    Image(
                        painter = painterResource(R.drawable.light_home_lighting),
                        contentDescription = "灯光练习",
                        modifier = Modifier.fillMaxSize(),
                        alignment = Alignment.CenterEnd,
                        contentScale = ContentScale.Crop,
                    )
                    // The gradient fades from opaque white on the left to clear at 74% width. The
                    // text column stays readable, while the end-aligned image shows on the right.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(
                                Brush.horizontalGradient(
                                    0f to Color.White,
                                    0.42f to Color(0xF2FFFFFF),
                                    0.58f to Color(0x88FFFFFF),
                                    0.74f to Color.Transparent,
                                ),
                            ),
                    )
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 17.dp, vertical = 14.dp),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            text = "免费使用",
                            fontSize = 12.sp,
                            color = Emerald,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(EmeraldTint)
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                        )
                        Text(
                            text = "灯光练习",
                            fontSize = 22.sp,
                            color = DeepNavy,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 6.dp),
                        )
                        Text(
                            text = "听语音指令，免费练2.5D面板操作",
                            fontSize = 12.sp,
                            color = SubGray,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                        Text(
                            text = "立即免费练 ›",
                            fontSize = 14.sp,
                            color = LinkBlue,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                }

                Spacer(Modifier.height(14.dp))
                // This chain sets the status priority: loading, then unlocked, then error, then
                // has-lesson note, then the empty state. An unlocked field hides any error.
                if (state.isLoadingInfo) {
                    Row(
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(text = "正在查询考场开通状态…", fontSize = 12.sp, color = MutedNote)
                    }
                } else if (unlocked) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFFE6F6F1))
                            .padding(horizontal = 16.dp, vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SolidCheckCircle(28.dp, Emerald)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(
                                text = "当前考场 3D 灯光已开通",
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                color = DeepNavy,
                            )
                            Text(
                                text = "随时开始车内实景引导、练习与模拟考试",
                                fontSize = 13.sp,
                                color = Color(0xFF526660),
                                modifier = Modifier.padding(top = 3.dp),
                            )
                        }
                    }
                } else if (state.error != null) {
                    // Tapping the error text retries the same info refresh.
                    Text(
                        text = state.error.orEmpty(),
                        color = Color(0xFFE34650),
                        fontSize = 12.sp,
                        modifier = Modifier
                            .clickable { viewModel.refreshCurrentInfo() }
                            .padding(horizontal = 6.dp, vertical = 6.dp),
                    )
                } else if (state.hasLesson) {
                    Text(
                        text = "仅限当前考场使用，更换考场需另行开通",
                        fontSize = 12.sp,
                        color = SubGray,
                        lineHeight = 18.sp,
                        modifier = Modifier.padding(horizontal = 6.dp),
                    )
                } else {
                    // Empty state when the current exam field has no light lesson
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White)
                            .border(0.5.dp, Color(0xFFE2E8F0), RoundedCornerShape(12.dp))
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            text = "当前考场暂未收录灯光题",
                            fontSize = 15.sp,
                            color = DeepNavy,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = "拍照上传本考场灯光考试表，立即可免费开启本考场真实语音模拟练习！",
                            fontSize = 12.5.sp,
                            color = SubGray,
                            lineHeight = 19.sp,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(20.dp))
                                    .background(LinkBlue)
                                    .clickable {
                                        // Uploading a light table needs login. Logged-out taps go
                                        // to onRequireLogin instead. The arguments are province,
                                        // city, field id and field name, in that order.
                                        if (loggedIn) {
                                            onAlertAction(
                                                state.fieldSelector.provinceName,
                                                state.fieldSelector.cityName,
                                                state.fieldId,
                                                state.fieldSelector.fieldName,
                                            )
                                        } else {
                                            onRequireLogin()
                                        }
                                    }
                                    .padding(horizontal = 15.dp, vertical = 8.dp),
                            ) {
                                Text("上传灯光表免费练", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(20.dp))
                                    .background(PageBg)
                                    .border(1.dp, DividerGray, RoundedCornerShape(20.dp))
                                    .clickable { viewModel.openFieldPicker(LightFieldPickerStep.Field) }
                                    .padding(horizontal = 14.dp, vertical = 8.dp),
                            ) {
                                Text("切换其他考场", color = DeepNavy, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                }
            }
        }

        if (showBottomActionBar) {
            // The !! requires state.info to be non-null whenever hasLesson is true and the field
            // is not unlocked. A null here throws during composition.
            val info = state.info!!
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(),
                color = Color.White,
                shadowElevation = 6.dp,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = info.displayPrice,
                            fontSize = 22.sp,
                            color = PriceRed,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = state.fieldSelector.formattedLocationSummary,
                            fontSize = 12.sp,
                            color = SubGray,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(22.dp))
                            .background(BrandRed)
                            .clickable { viewModel.openBuySheet(loggedIn) }
                            .padding(horizontal = 24.dp, vertical = 12.dp),
                    ) {
                        Text("立即开通", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }

    if (state.sheetVisible && state.info != null) {
        // The check above ensures info is non-null. The !! is needed because state is a delegated
        // local, which Kotlin does not smart-cast through.
        val info = state.info!!
        // The strike price is passed as "" unless showCostPrice is set. The promo label and
        // all-VIP price are passed as "" unless promoEligible is set.
        LightBuyConfirmSheet(
            state.fieldSelector.formattedLocationSummary,
            info.displayPrice,
            if (info.showCostPrice) info.displayStrikePrice else "",
            if (info.promoEligible) info.promoLabel else "",
            if (info.promoEligible) info.allVipPrice else "",
            loggedIn,
            viewModel::dismissBuySheet,
            {
                // The sheet is dismissed before navigating away, so it is not still showing when
                // the user comes back.
                viewModel.dismissBuySheet()
                if (!loggedIn) {
                    onRequireLogin()
                } else {
                    // Only the logged-in branch arms the return check. After a login detour the
                    // flag stays false, and the refresh comes from LaunchedEffect(loggedIn)
                    // instead.
                    awaitingPurchaseResult = true
                    onPay(info.displayPrice, state.fieldId)
                }
            },
            {
                viewModel.dismissBuySheet()
                if (!loggedIn) {
                    onRequireLogin()
                } else {
                    // The all-VIP purchase arms the same return check as the single-field
                    // purchase, so either flow re-checks unlock status on ON_START.
                    awaitingPurchaseResult = true
                    onFieldPicked(info.allVipPrice)
                }
            },
        )
    }

    LightFieldPickerSheet(
        state.fieldSelector,
        viewModel::closeFieldPicker,
        viewModel::selectProvince,
        viewModel::selectCity,
        viewModel::selectField,
        viewModel::openFieldPicker,
        {
            // This is the same login gate and argument order as the empty-state upload button.
            if (loggedIn) {
                onAlertAction(
                    state.fieldSelector.provinceName,
                    state.fieldSelector.cityName,
                    state.fieldId,
                    state.fieldSelector.fieldName,
                )
            } else {
                onRequireLogin()
            }
        },
    )

    state.alertMessage?.let { alertMessage ->
        AlertDialog(
            onDismissRequest = viewModel::dismissAlert,
            confirmButton = {
                val canUpload = !state.hasLesson && !state.fieldId.isBlank()
                TextButton(onClick = {
                    viewModel.dismissAlert()
                    if (canUpload) {
                        if (loggedIn) {
                            onAlertAction(
                                state.fieldSelector.provinceName,
                                state.fieldSelector.cityName,
                                state.fieldId,
                                state.fieldSelector.fieldName,
                            )
                        } else {
                            onRequireLogin()
                        }
                    }
                }) {
                    Text(if (canUpload) "上传灯光表" else "知道了")
                }
            },
            dismissButton = if (!state.hasLesson && !state.fieldId.isBlank()) {
                {
                    TextButton(onClick = viewModel::dismissAlert) {
                        Text("取消")
                    }
                }
            } else {
                null
            },
            text = { Text(alertMessage) },
        )
    }
}
