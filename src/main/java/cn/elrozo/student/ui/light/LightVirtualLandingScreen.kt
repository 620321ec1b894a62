/*
 * Renders the landing page for 3D light practice at one exam field and turns taps into navigation,
 * purchase or login callbacks. LightVirtualLandingScreen reads a single LightVirtualLandingUiState
 * flow from a ViewModel keyed by the initial field id. On every recomposition it derives whether
 * 3D is unlocked, and from that it picks the hero badge, the status block, the bottom price bar
 * and the dialogs. A purchase follows a fixed order: the confirm sheet is dismissed, a local flag
 * is set and the pay callback runs. On the next ON_START the flag is cleared and the ViewModel
 * refreshes and polls for the unlock. The composables further down supply the top bar, the buy
 * sheets and the Canvas-drawn icons, along with small functions that read UI state and register
 * lifecycle observers.
 */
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
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.style.TextDecoration
import cn.elrozo.student.data.light.LightInfo
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size

/**
 * Palette shared by every composable in this file. The values are ARGB literals, so the leading
 * byte is alpha, and 0xFF makes each of these fully opaque.
 */
private val PageBg = Color(0xFFF5F7FB)
private val DeepNavy = Color(0xFF09264B)
private val SubGray = Color(0xFF6B7890)
private val MutedNote = Color(0xFF7D899E)
/**
 * BrandRed fills the buy buttons and PriceRed colors price text. They are kept as separate
 * constants, so changing one leaves the other as it is.
 */
private val BrandRed = Color(0xFFF63139)
private val PriceRed = Color(0xFFF33138)
private val Emerald = Color(0xFF0FA877)
private val EmeraldTint = Color(0xFFE6F8F1)
private val LinkBlue = Color(0xFF2563EB)
private val DividerGray = Color(0xFFDFE5ED)

/**
 * Entry composable of the page. All decisions come from the ViewModel state and the loggedIn flag,
 * and the callbacks hand navigation to the caller. onStart3D, onOpenFreePractice and onPay receive
 * the current state.fieldId, never initialFieldId. onAlertAction always gets province id, city id,
 * field id and field label, in that order. onFieldPicked and onAlertAction default to no-ops, so
 * callers that omit them lose the upgrade and upload actions without a crash.
 */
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
    // The key includes initialFieldId, so opening the page for a different field creates a
    // separate ViewModel instance in the same store. Reopening with the same id reuses the
    // existing instance and its state, and the factory is only consulted when no instance exists
    // for that key.
    val viewModel: LightVirtualLandingViewModel = viewModel(
        key = "light-landing-$initialFieldId",
        factory = LightVirtualLandingViewModel.factory(repository, selectionStore, initialFieldId),
    )
    // Delegating to collectAsState makes every new state emission recompose this function.
    // Everything below reads the latest snapshot through `state`.
    val state by viewModel.state.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Set when the user leaves for a purchase flow, so the unlock status is re-checked on return.
    var awaitingPurchaseResult by remember { mutableStateOf(false) }

    // Runs on first composition and again whenever loggedIn flips. For example, after a login
    // returns with true, the unlock status is fetched again for the now-known account.
    LaunchedEffect(loggedIn) {
        viewModel.refreshCurrentInfo()
    }
    // Keyed on loggedIn as well as the owner, so the observer is removed and re-added whenever
    // login changes. The lambda therefore always passes the current loggedIn to the poll.
    // awaitingPurchaseResult is state-backed, so reading it inside the observer sees the latest
    // value, not the value from setup time.
    DisposableEffect(lifecycleOwner, loggedIn) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START && awaitingPurchaseResult) {
                // The flag is cleared before the refresh and poll start. A later ON_START, for
                // example after backgrounding the app again, then does nothing unless another
                // purchase set the flag.
                awaitingPurchaseResult = false
                viewModel.refreshCurrentInfo()
                // pollUnlockAfterPayment does nothing while logged out. The field id comes from
                // the poll, which reads viewModel.state.value at event time rather than a value
                // captured when this effect was set up.
                viewModel.pollUnlockAfterPayment(loggedIn) { fieldId ->
                    onStart3D(fieldId)
                }
            }
        }
        // Registration and removal happen in the same effect, so there is never more than one
        // observer from this composable on the lifecycle at a time.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Recomputed on every recomposition rather than stored. A change in loggedIn, fieldId or info
    // immediately changes the hero badge, the card click action, the status block and the bottom
    // bar.
    val unlocked = LightGroupEngine.is3DUnlocked(loggedIn, state.fieldId, state.info)
    // The bar appears only for a field that has a light lesson and is still locked. Example:
    // hasLesson=true and unlocked=false shows it; once unlocked turns true it disappears.
    val showBottomActionBar = state.hasLesson && !unlocked

    // Back presses are always routed to onBack while this screen is composed, including while a
    // sheet or dialog is shown above it.
    BackHandler(onBack = onBack)
    // The Box lets the bottom action bar overlay the scrolling column, aligned to the bottom edge,
    // instead of taking part in the column layout.
    Box(modifier = Modifier.fillMaxSize().background(PageBg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            LandingTopBar("3D灯光练习", onBack)
            // weight(1f) gives the scroll area all the height left under the top bar. The extra
            // bottom padding, 104dp while the overlaid bar is shown and 32dp otherwise, keeps the
            // last block from ending up hidden beneath the bar.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp)
                    .padding(bottom = if (showBottomActionBar) 104.dp else 32.dp),
            ) {
                // Field selector strip: a pin icon followed by the selector bar, which takes the
                // remaining width. Its tap handler is viewModel::openFieldPicker.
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
                // The explicit \n forces the headline to break after its first phrase whatever the
                // screen width; lineHeight 40sp spaces the two lines.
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

                // Hero card. Its height follows from the width: at 336dp wide, aspectRatio 1.126
                // gives about 298dp tall. Tapping anywhere on it starts 3D when unlocked;
                // otherwise it asks the ViewModel to open the buy sheet, passing loggedIn.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1.126f)
                        .clip(RoundedCornerShape(13.dp))
                        .clickable {
                            if (unlocked) {
                                onStart3D(state.fieldId)
                            } else {
                                viewModel.openBuySheet(loggedIn)
                            }
                        },
                ) {
                    // Crop fills the whole card with the image and trims overflow, so the overlays
                    // below always cover image, never empty space.
                    Image(
                        painter = painterResource(R.drawable.light_home_simulator),
                        contentDescription = "3D实景模拟",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                    // Vertical scrim that is dark at the top, clear around the middle (0.56) and
                    // dark again at the bottom. This keeps the white title at the top and the
                    // feature strip at the bottom readable over any part of the photo.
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
                    // SpaceBetween pins the badge and title block to the top edge and the feature
                    // strip to the bottom edge, whatever height the aspect ratio produces.
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Column(modifier = Modifier.padding(start = 18.dp, top = 18.dp, end = 18.dp)) {
                            // Badge text, text color, fill and horizontal padding all switch
                            // together on unlocked, so the two badge styles never mix.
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
                            // This pill only shows when unlocked and has no click handler of its
                            // own. A tap on it lands on the card's clickable, which starts 3D in
                            // that case.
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
                            // Three equal-weight feature items separated by 1dp translucent
                            // dividers. heightIn(min = 50.dp) lets the strip grow if the labels
                            // need more room.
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
                // Free practice card. Its tap always calls onOpenFreePractice with the current
                // field id and, unlike the hero card, does not check login or the unlock status.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 152.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(Color.White)
                        .border(0.5.dp, Color(0xFFEBF0F6), RoundedCornerShape(13.dp))
                        .clickable { onOpenFreePractice(state.fieldId) },
                ) {
                    // Aligned to CenterEnd, so when the crop trims the image, its right part stays
                    // visible, which is the side the gradient below leaves uncovered.
                    Image(
                        painter = painterResource(R.drawable.light_home_lighting),
                        contentDescription = "灯光练习",
                        modifier = Modifier.fillMaxSize(),
                        alignment = Alignment.CenterEnd,
                        contentScale = ContentScale.Crop,
                    )
                    // White from the left edge, fading out by 74% of the width. The text column
                    // sits on solid white while the picture shows through on the right.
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
                        // maxLines 1 with an ellipsis keeps the card height stable on narrow
                        // screens.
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
                // Status block. The branches are checked in order: loading, unlocked, error, has
                // lesson, then the empty state. Example: while isLoadingInfo is true the spinner
                // shows even if an earlier info already made unlocked true.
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
                    // The error message doubles as a retry control: tapping it calls
                    // refreshCurrentInfo again.
                    Text(
                        text = state.error.orEmpty(),
                        color = Color(0xFFE34650),
                        fontSize = 12.sp,
                        modifier = Modifier
                            .clickable { viewModel.refreshCurrentInfo() }
                            .padding(horizontal = 6.dp, vertical = 6.dp),
                    )
                } else if (state.hasLesson) {
                    // Shown when the field has a lesson, is not unlocked and nothing is loading or
                    // failed. In that case the bottom action bar is also visible.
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
                            // Upload prompt. A logged-in user triggers onAlertAction with the
                            // selector's province id, city id, the current field id and the field
                            // label. A logged-out user is sent to onRequireLogin instead, so
                            // upload never starts without login.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(20.dp))
                                    .background(LinkBlue)
                                    .clickable {
                                        if (loggedIn) {
                                            onAlertAction(
                                                state.fieldSelector.selectedProvinceId,
                                                state.fieldSelector.selectedCityId,
                                                state.fieldId,
                                                state.fieldSelector.fieldLabel,
                                            )
                                        } else {
                                            onRequireLogin()
                                        }
                                    }
                                    .padding(horizontal = 15.dp, vertical = 8.dp),
                            ) {
                                Text("上传灯光表免费练", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                            // Opens the picker directly at its field step, not at province or
                            // city.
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

        // The condition matches the bottom padding reserved in the scroll column above, so adding
        // or removing the bar and the padding must be kept in step.
        if (showBottomActionBar) {
            // The !! makes the bar require a loaded info whenever hasLesson is true and the field
            // is locked; a null info at this point throws.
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
                        // displayPrice is shown exactly as received, with no currency prefix or
                        // blank placeholder added here.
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
                    // The button only opens the buy sheet through the ViewModel. Payment and login
                    // checks happen later, in the sheet's confirm action.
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

    // Both conditions are needed. A visible-sheet flag with info still null shows nothing, and the
    // !! on the next line relies on that null check.
    if (state.sheetVisible && state.info != null) {
        val info = state.info!!
        // Arguments are positional. The title is the location summary and the price is
        // displayPrice. The strike price is passed only when showCostPrice is true, and the promo
        // label and allVipPrice only when promoEligible is true. An empty string makes the sheet
        // hide that element, because it checks each with isNotBlank.
        LightBuyConfirmSheet(
            state.fieldSelector.formattedLocationSummary,
            info.displayPrice,
            if (info.showCostPrice) info.displayStrikePrice else "",
            if (info.promoEligible) info.promoLabel else "",
            if (info.promoEligible) info.allVipPrice else "",
            state.isConfirmingPaid,
            viewModel::dismissBuySheet,
            {
                // The sheet is closed before any navigation in both branches. A logged-out user
                // goes to login without the flag being set, so coming back from the login screen
                // triggers no poll.
                viewModel.dismissBuySheet()
                if (!loggedIn) {
                    onRequireLogin()
                } else {
                    // Set before onPay, so the ON_START that follows the return from the payment
                    // flow refreshes the info and polls for the unlock.
                    awaitingPurchaseResult = true
                    onPay(info.displayPrice, state.fieldId)
                }
            },
            {
                // Secondary action, wired to the tag chip in the sheet. It follows the same order
                // as confirm, but hands allVipPrice to onFieldPicked in place of calling onPay.
                viewModel.dismissBuySheet()
                if (!loggedIn) {
                    onRequireLogin()
                } else {
                    awaitingPurchaseResult = true
                    onFieldPicked(info.allVipPrice)
                }
            },
        )
    }

    // The picker is composed on every pass and driven entirely by state.fieldSelector. Province,
    // city and field selection go straight to ViewModel methods. The final lambda repeats the
    // upload rule of the empty-state button: onAlertAction when logged in, otherwise
    // onRequireLogin.
    LightFieldPickerSheet(
        state.fieldSelector,
        viewModel::closeFieldPicker,
        viewModel::selectProvince,
        viewModel::selectCity,
        viewModel::selectField,
        viewModel::openFieldPicker,
        {
            if (loggedIn) {
                onAlertAction(
                    state.fieldSelector.selectedProvinceId,
                    state.fieldSelector.selectedCityId,
                    state.fieldId,
                    state.fieldSelector.fieldLabel,
                )
            } else {
                onRequireLogin()
            }
        },
    )

    // The dialog exists only while alertMessage is non-null, and every button calls dismissAlert.
    // canUpload is true only when the field has no lesson and the field id is not blank. Example:
    // hasLesson=false with fieldId "" gives a single acknowledge button and no upload.
    state.alertMessage?.let { alertMessage ->
        AlertDialog(
            onDismissRequest = viewModel::dismissAlert,
            confirmButton = {
                val canUpload = !state.hasLesson && !state.fieldId.isBlank()
                TextButton(onClick = {
                    viewModel.dismissAlert()
                    if (canUpload) {
                        // The dialog is dismissed before this branch, so the upload or login
                        // navigation never leaves the alert open behind it.
                        if (loggedIn) {
                            onAlertAction(
                                state.fieldSelector.selectedProvinceId,
                                state.fieldSelector.selectedCityId,
                                state.fieldId,
                                state.fieldSelector.fieldLabel,
                            )
                        } else {
                            onRequireLogin()
                        }
                    }
                }) {
                    // The confirm label follows the same canUpload value that decides what the
                    // click does, so label and action stay consistent.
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

/**
 * Reads the current snapshot value. Callers get the state at the moment of the call, not at the
 * moment a lambda was built.
 */
private fun uiStateOf(uiState: State<LightVirtualLandingUiState>) = uiState.value

/**
 * Reads the pending-unlock flag from its MutableState holder.
 */
private fun isPendingUnlock(pendingUnlockCheck: MutableState<Boolean>) = pendingUnlockCheck.value

private fun setPendingUnlock(
    pendingUnlockCheck: MutableState<Boolean>,
    value: Boolean,
) {
    // Writing through the MutableState makes any composable that reads the flag recompose.
    pendingUnlockCheck.value = value
}

/**
 * Registers an ON_RESUME observer and returns the disposal that removes it, so it must be the last
 * expression of a DisposableEffect block. When an unlock check is pending and auto-navigation is
 * on, the flag is cleared first and the ViewModel polls with loggedIn fixed to true, handing the
 * found field id to onNavigateToExam. Every other resume just refreshes the current info.
 */
private fun DisposableEffectScope.observeLifecycle(
    lifecycleOwner: LifecycleOwner,
    autoNavigateAfterPurchase: Boolean,
    model: LightVirtualLandingViewModel,
    pendingUnlockCheck: MutableState<Boolean>,
    onNavigateToExam: (String) -> Unit,
): DisposableEffectResult {
    val observer =
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Both conditions must hold. With autoNavigateAfterPurchase false, a pending flag
                // is left set and the resume falls through to a plain refresh.
                if (isPendingUnlock(pendingUnlockCheck) && autoNavigateAfterPurchase) {
                    // Clearing before the poll means a second resume while polling does not start
                    // another poll.
                    setPendingUnlock(pendingUnlockCheck, false)
                    model.pollUnlockAfterPayment(loggedIn = true) { fieldId ->
                        onNavigateToExam(fieldId)
                    }
                } else {
                    model.refreshCurrentInfo()
                }
            }
        }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

/**
 * Navigates with the field id from the current state when showFieldSelector is true. Otherwise it
 * asks the ViewModel to open the buy sheet, passing closeBuyOnSuccess as that call's argument.
 */
private fun onPrimaryAction(
    showFieldSelector: Boolean,
    onNavigateToExam: (String) -> Unit,
    model: LightVirtualLandingViewModel,
    closeBuyOnSuccess: Boolean,
    uiState: State<LightVirtualLandingUiState>,
) {
    if (showFieldSelector) {
        // The field id is read when the action runs, so a field chosen after this function was
        // bound is still the one used.
        onNavigateToExam(uiStateOf(uiState).fieldId)
    } else {
        model.openBuySheet(closeBuyOnSuccess)
    }
}

/**
 * Navigates with the field id held in state when called.
 */
private fun onFieldClick(
    onNavigateToExam: (String) -> Unit,
    uiState: State<LightVirtualLandingUiState>,
) {
    onNavigateToExam(uiStateOf(uiState).fieldId)
}

/**
 * With showSelector true, it forwards the selector's province, city and field ids plus a field
 * name; otherwise it only runs the cancel callback.
 */
private fun onSelectorConfirm(
    showSelector: Boolean,
    onConfirmSelector: (String, String, String, String) -> Unit,
    onCancelSelector: () -> Unit,
    uiState: State<LightVirtualLandingUiState>,
) {
    if (showSelector) {
        // A single snapshot supplies all four values, so they come from the same state emission.
        val selector = uiStateOf(uiState).fieldSelector
        onConfirmSelector(
            selector.selectedProvinceId,
            selector.selectedCityId,
            selector.selectedFieldId,
            // The generic "考场" label counts as no chosen field name.
            selector.selectedFieldFullName.takeIf { it != "考场" }.orEmpty(),
        )
    } else {
        onCancelSelector()
    }
}

// Bottom purchase bar: price, strike-through price, promo line and the buy button.
@Composable
private fun landingContent(
    model: LightVirtualLandingViewModel,
    openSheetFlag: Boolean,
    info: LightInfo,
    uiState: State<LightVirtualLandingUiState>
) {
    // Price bar content: a thin divider on top, then a row split 45/55 between the price column
    // and the buy button.
    Column(modifier = Modifier.fillMaxWidth()) {
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFE7ECF3))
        // navigationBarsPadding lifts the row above the system navigation bar when the content is
        // drawn edge to edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(0.45f)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = "¥",
                        color = PriceRed,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(bottom = 3.dp),
                    )
                    // A blank price shows "--", so the ¥ sign never stands alone. Example: ""
                    // renders as ¥--.
                    Text(
                        text = info.displayPrice.ifBlank { "--" },
                        color = PriceRed,
                        fontSize = 29.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The struck-through original price appears only when showCostPrice is true,
                    // and gets its own ¥ prefix.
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
                // The promo label is prefixed only when the user is eligible and the label is not
                // blank. The color switches to PriceRed on eligibility alone, so an eligible user
                // with a blank label sees the plain text in red.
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

            // The click is disabled while a paid purchase is being confirmed. This stops a second
            // buy sheet from opening, and the label below switches at the same time.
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

@Composable
private fun LandingTopBar(title: String, onBack: () -> Unit) {
    // Centered title with a 48dp back target at the start. statusBarsPadding keeps both clear of
    // the status bar, and the minimum height of 56dp applies below that padding.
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
            // The chevron tip is at 30% of the width and mid-height. On the 20dp canvas the arms
            // run from about (13, 3.2)dp to (6, 10)dp and back to (13, 16.8)dp.
            Canvas(modifier = Modifier.size(20.dp)) {
                val stroke = 2.dp.toPx()
                // simple left chevron via two lines
                drawLine(DeepNavy, Offset(size.width * 0.65f, size.height * 0.16f), Offset(size.width * 0.30f, size.height * 0.50f), strokeWidth = stroke, cap = StrokeCap.Round)
                drawLine(DeepNavy, Offset(size.width * 0.30f, size.height * 0.50f), Offset(size.width * 0.65f, size.height * 0.84f), strokeWidth = stroke, cap = StrokeCap.Round)
            }
        }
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

/**
 * Purchase confirmation sheet. The title, the price with its ¥ rule, an optional second line in
 * the course block, an optional note beside the price and an optional tappable chip are each shown
 * only when non-blank. The confirm button is disabled and shows a spinner while isLoading is true.
 * Cancel, the close mark and the scrim all call onDismiss.
 */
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
    // skipPartiallyExpanded makes the sheet open straight to its full height with no half-open
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // dragHandle = null removes the default handle; the close mark in the header replaces it.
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
                    // The X fits a square of side minDimension and runs from 15% to 85% on both
                    // axes. On the 14dp canvas that is about 2.1dp to 11.9dp.
                    Canvas(modifier = Modifier.size(14.dp)) {
                        val s = size.minDimension
                        val h = 1.5.dp.toPx()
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
                // The note sits right after the price, with a 10dp gap only when present, so a
                // blank note leaves no stray spacing.
                if (priceNote.isNotBlank()) {
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        priceNote,
                        fontSize = 12.sp,
                        color = DeepNavy.copy(alpha = 0.5f),
                    )
                }
                // The weighted spacer pushes the optional chip to the right edge of the row.
                Spacer(modifier = Modifier.weight(1f))
                // The chip is the only control that calls onSecondaryAction. With a blank tagLabel
                // that action cannot be reached from this sheet.
                if (tagLabel.isNotBlank()) {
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
                // Cancel shares onDismiss with the close mark and the scrim, so all three close
                // the sheet the same way.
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

                // Disabled while isLoading, so repeated taps cannot fire onConfirm again during
                // confirmation.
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
                    // The spinner is placed before the text inside the button, so the label stays
                    // visible during loading.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = Color.White,
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                    }
                    Text("确定购买", fontSize = 15.sp, color = Color.White, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}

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
    // Alternative buy sheet body with a ColumnScope receiver. It lays out a drag bar and close
    // mark, a title with subtitle, three benefit rows, a price row with the pay button and, when
    // upgradePrice is not blank, an upgrade row. Every tap goes to one of onClose, onPay or
    // onUpgrade.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 18.dp)
            .padding(bottom = 18.dp)
    ) {
        // The drag bar and the close mark share one Box, so they overlap in height: the bar is
        // centered at the top and the 40dp close target sits at the top end.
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
                // The X runs corner to corner across the full 15dp canvas, with a 2dp stroke.
                Canvas(modifier = Modifier.size(15.dp)) {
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
                Row(verticalAlignment = Alignment.Bottom) {
                    Text("实付", color = SubGray, fontSize = 14.sp,
                        modifier = Modifier.padding(bottom = 5.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("¥", color = PriceRed, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(bottom = 3.dp))
                    // A blank price shows "--" next to the ¥ sign, the same rule as the price bar.
                    Text(text = price.ifBlank { "--" },
                        color = PriceRed, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    // The original price is struck through and gets its own ¥; a blank value hides
                    // it together with its spacer.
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
                // The discount tag sits under the price line only when non-blank.
                if (discountTag.isNotBlank()) {
                    Text(discountTag, color = PriceRed, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.width(16.dp))
            // The pay button takes all the width left after the price column and the 16dp spacer.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(BrandRed)
                    .clickable(onClick = onPay),
                contentAlignment = Alignment.Center
            ) {
                // Only the label depends on loggedIn. The tap always calls onPay, which therefore
                // has to handle the logged-out case itself.
                Text(
                    text = if (loggedIn) "立即支付" else "登录后支付",
                    color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold
                )
            }
        }

        // 升级条：升级到全科目 VIP
        if (upgradePrice.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            // The whole upgrade row is clickable and calls onUpgrade. upgradePrice is put after a
            // literal ¥ in its first line.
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

/**
 * One benefit line: a blue check disc followed by a bold title over a gray subtitle.
 */
@Composable
private fun BenefitItem(title: String, subtitle: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SolidCheckCircle(size = 20.dp, color = LinkBlue)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = DeepNavy, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = SubGray, fontSize = 13.sp, modifier = Modifier.padding(top = 3.dp))
        }
    }
}

/**
 * drawCircle with no radius or center fills the circle inscribed in the canvas, centered. The
 * check mark scales with the canvas: on 28dp its stroke is 0.11 × 28 ≈ 3.1dp, and it bends at
 * (12.3, 19)dp.
 */
@Composable
private fun SolidCheckCircle(size: Dp, color: Color) {
    Canvas(Modifier.size(size)) {
        drawCircle(color = color)
        // White check mark drawn relative to the canvas size
        val path = Path()
        path.moveTo(this.size.width * 0.27f, this.size.height * 0.52f)
        path.lineTo(this.size.width * 0.44f, this.size.height * 0.68f)
        path.lineTo(this.size.width * 0.74f, this.size.height * 0.34f)
        drawPath(
            path = path,
            color = Color.White,
            style = Stroke(width = this.size.width * 0.11f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
    }
}

/**
 * Pin outline made of four cubic curves from a tip at (0.5w, 0.95h), widest at 0.36h, closed and
 * filled. A white dot of radius 0.17w near the top forms the hole; on the 15dp canvas that is
 * about 2.6dp.
 */
@Composable
private fun MapPinIcon(modifier: Modifier = Modifier, color: Color) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val path = Path()
        path.moveTo(w * 0.5f, h * 0.95f)
        path.cubicTo(w * 0.15f, h * 0.65f, w * 0.08f, h * 0.45f, w * 0.08f, h * 0.36f)
        path.cubicTo(w * 0.08f, h * 0.14f, w * 0.27f, h * 0.04f, w * 0.5f, h * 0.04f)
        path.cubicTo(w * 0.73f, h * 0.04f, w * 0.92f, h * 0.14f, w * 0.92f, h * 0.36f)
        path.cubicTo(w * 0.92f, h * 0.45f, w * 0.85f, h * 0.65f, w * 0.5f, h * 0.95f)
        path.close()
        drawPath(path = path, color = color)
        drawCircle(color = Color.White, radius = w * 0.17f, center = Offset(w * 0.5f, h * 0.37f))
    }
}

/**
 * Icon slot, 6dp gap, then a single-line white label, centered within whatever width the caller's
 * weight gives it.
 */
@Composable private fun HeroFeatureItem(
    label: String,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit
) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        icon()
        Spacer(Modifier.width(6.dp))
        Text(label, fontSize = 13.sp, color = Color.White, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

// ═══════════════════════════════════════════════════════
// Driving Car Icon: a steering wheel (Canvas-drawn, 3-spoke)
// ═══════════════════════════════════════════════════════

@Composable
internal fun DrivingCarIcon(modifier: Modifier = Modifier, color: Color) {
    // The ring radius is 42% of the shorter side and the hub 24% of that. On a 14dp canvas the
    // ring is about 5.9dp and the hub 1.4dp. The side spokes start 0.92 radius out and slightly
    // above center, then meet the hub edge on the center line. The bottom spoke runs from the hub
    // to the ring.
    Canvas(modifier = modifier) {
        val stroke = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round)
        val radius = size.minDimension * 0.42f
        val center = Offset(size.width / 2f, size.height / 2f)
        // Outer ring
        drawCircle(color, radius, center, style = stroke)
        // Inner hub
        val hubRadius = radius * 0.24f
        drawCircle(color, hubRadius, center, style = stroke)
        // Three spokes
        val spokeLen = radius * 0.92f
        val spokeDY = radius * 0.15f
        // Left spoke
        drawLine(color, Offset(center.x - spokeLen, center.y - spokeDY), Offset(center.x - hubRadius, center.y), strokeWidth = stroke.width, cap = StrokeCap.Round)
        // Right spoke
        drawLine(color, Offset(center.x + spokeLen, center.y - spokeDY), Offset(center.x + hubRadius, center.y), strokeWidth = stroke.width, cap = StrokeCap.Round)
        // Bottom spoke
        drawLine(color, Offset(center.x, center.y + hubRadius), Offset(center.x, center.y + radius), strokeWidth = stroke.width, cap = StrokeCap.Round)
    }
}

@Composable
private fun LightBulbIcon(modifier: Modifier = Modifier, color: Color) = Canvas(modifier) {
    val lineWidth = 1.5.dp.toPx()
    val stroke = Stroke(width = lineWidth, cap = StrokeCap.Round)
    val cx = size.width / 2f
    val headlightCenterY = size.height * 0.46f
    val headlightRadius = minOf(size.width, size.height) * 0.22f

    drawCircle(
        color = color,
        radius = headlightRadius,
        center = Offset(cx, headlightCenterY),
        style = stroke
    )
    drawLine(
        color,
        Offset(size.width * 0.36f, size.height * 0.80f),
        Offset(size.width * 0.64f, size.height * 0.80f),
        strokeWidth = lineWidth,
        cap = StrokeCap.Round
    )
    drawLine(
        color,
        Offset(size.width * 0.41f, size.height * 0.92f),
        Offset(size.width * 0.59f, size.height * 0.92f),
        strokeWidth = lineWidth,
        cap = StrokeCap.Round
    )

    // Rays: top, left, right and the two upper diagonals
    drawLine(
        color,
        Offset(cx, size.height * 0.06f),
        Offset(cx, size.height * 0.16f),
        strokeWidth = lineWidth,
        cap = StrokeCap.Round
    )
    drawLine(
        color,
        Offset(size.width * 0.08f, headlightCenterY),
        Offset(size.width * 0.19f, headlightCenterY),
        strokeWidth = lineWidth,
        cap = StrokeCap.Round
    )
    drawLine(
        color,
        Offset(size.width * 0.81f, headlightCenterY),
        Offset(size.width * 0.92f, headlightCenterY),
        strokeWidth = lineWidth,
        cap = StrokeCap.Round
    )
    drawLine(
        color,
        Offset(size.width * 0.19f, size.height * 0.18f),
        Offset(size.width * 0.27f, size.height * 0.26f),
        strokeWidth = lineWidth,
        cap = StrokeCap.Round
    )
    drawLine(
        color,
        Offset(size.width * 0.81f, size.height * 0.18f),
        Offset(size.width * 0.73f, size.height * 0.26f),
        strokeWidth = lineWidth,
        cap = StrokeCap.Round
    )
}

/**
 * A rounded board inset 18% from each side and 10% from top and bottom; on 14dp that is about 9 ×
 * 11.2dp at (2.5, 1.4)dp. Inside it are two text lines at 34% and 50% of the height and a check
 * mark below them.
 */
@Composable
private fun PaperListIcon(modifier: Modifier = Modifier, color: Color) = Canvas(modifier) {
    val lineWidth = 1.5.dp.toPx()
    val stroke = Stroke(width = lineWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val left = size.width * 0.18f
    val top = size.height * 0.10f
    val boardWidth = size.width - left * 2f
    val boardHeight = size.height - top * 2f

    drawRoundRect(
        color = color,
        topLeft = Offset(left, top),
        size = Size(boardWidth, boardHeight),
        cornerRadius = CornerRadius(2.5.dp.toPx(), 2.5.dp.toPx()),
        style = stroke
    )
    drawLine(color, Offset(size.width * 0.34f, size.height * 0.34f), Offset(size.width * 0.66f, size.height * 0.34f), strokeWidth = lineWidth, cap = StrokeCap.Round)
    drawLine(color, Offset(size.width * 0.34f, size.height * 0.50f), Offset(size.width * 0.66f, size.height * 0.50f), strokeWidth = lineWidth, cap = StrokeCap.Round)

    // The check starts at the left, dips to its low point at (0.46w, 0.78h) and rises to the right
    // end at 0.60h. The round join keeps the bend smooth at 1.5dp.
    val check = Path().apply {
        moveTo(size.width * 0.34f, size.height * 0.68f)
        lineTo(size.width * 0.46f, size.height * 0.78f)
        lineTo(size.width * 0.68f, size.height * 0.60f)
    }
    drawPath(
        path = check,
        color = color,
        style = Stroke(width = lineWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}
