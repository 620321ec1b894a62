/*
 * Renders a study-material screen for driving-test stages, grouped by vehicle type. A catalog
 * loaded from MijiRepository decides which stages, image cards, PDFs and bundles show as free,
 * unlocked or locked. All screen state lives in remembered MutableState holders inside
 * MijiCenterScreen. The holders themselves, not their values, are passed to the private reload and
 * doRedeem helpers, so the coroutines those helpers launch can write results back after the
 * composable call has returned. Changing the vehicle or login state triggers reload, which keeps a
 * per-holder generation count so an older, slower load cannot overwrite a newer one. Redeeming a
 * code goes through doRedeem, which requires login and then reloads the catalog; the code can be
 * typed, pasted, detected on the clipboard or passed in as autoRedeemToken.
 */
package cn.elrozo.student.ui.miji

import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.elrozo.student.data.miji.MijiRepository
import cn.elrozo.student.data.miji.StudentMijiBundle
import cn.elrozo.student.data.miji.StudentMijiCard
import cn.elrozo.student.data.miji.StudentMijiCatalog
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.WeakHashMap

/**
 * Shared palette for the screen: reds for headers and primary actions, paper and gold for
 * backgrounds and borders, ink and muted for text, and green for free or unlocked states.
 */
private val MijiPrimaryRed = Color(0xFFE62129)
private val MijiDeepRed = Color(0xFF9E242B)
private val MijiPaper = Color(0xFFFFFAF1)
private val MijiGoldBg = Color(0xFFFFF4DC)
private val MijiGoldBorder = Color(0xFFE6C27A)
private val MijiInk = Color(0xFF362A27)
private val MijiMuted = Color(0xFF756258)
private val MijiGreen = Color(0xFF08694E)

/**
 * Pairs of vehicle code and tab label, in display order. The codes are the same three that
 * doRedeem accepts as a carType from a redeem result.
 */
private val STUDENT_CAR_TABS = listOf(
    "small" to "小车 C1/C2",
    "truck" to "大车 A/B照",
    "moto" to "摩托车 D/E/F"
)

/**
 * initialStage and initialDriver seed the stage and vehicle selections, and autoRedeemToken is a
 * code to redeem on entry. onBack, onLogin and onBuy are how the screen hands control back to its
 * host; onBuy receives a fixed course label as its argument.
 */
@Composable
fun MijiCenterScreen(
    repository: MijiRepository,
    initialStage: String,
    initialDriver: String,
    autoRedeemToken: String,
    loggedIn: Boolean,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onBuy: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Only the five known stage codes pass; anything else, e.g. "k5" or an empty string, becomes
    // "pre". Because remember has no keys, this value and the normalized car type seed their
    // holders only on first composition, and later changes to initialStage or initialDriver are
    // not picked up.
    val normalizedInitialStage =
        if (initialStage in setOf("pre", "k1", "k2", "k3", "k4")) initialStage else "pre"
    // Each value is kept both as a MutableState holder and as a delegated var or val. The holder
    // is what gets passed to reload and doRedeem; the delegate is for reads and writes inside this
    // composable.
    val selectedCarState = remember { mutableStateOf(MijiRepository.normalizeCarType(initialDriver)) }
    var selectedCar by selectedCarState
    val selectedStageCodeState = remember { mutableStateOf(normalizedInitialStage) }
    var selectedStageCode by selectedStageCodeState
    val showActivationModalState = remember { mutableStateOf(false) }
    var showActivationModal by showActivationModalState
    val inputCodeState = remember { mutableStateOf("") }
    var inputCode by inputCodeState
    val detectedClipTokenState = remember { mutableStateOf<String?>(null) }
    var detectedClipToken by detectedClipTokenState
    val redeemingState = remember { mutableStateOf(false) }
    val redeeming by redeemingState

    // loading starts true so the spinner shows until the first reload settles. catalog stays null
    // until a load succeeds, and a later failed load leaves the previous catalog in its holder
    // while errorMsg is set.
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val errorMsgState = remember { mutableStateOf("") }
    val errorMsg by errorMsgState
    val catalogState = remember { mutableStateOf<StudentMijiCatalog?>(null) }
    val catalog by catalogState
    // These two are only touched inside this composable, so no separate holders are kept. A
    // non-null value opens the matching viewer, and setting it back to null closes it.
    var viewingCard by remember { mutableStateOf<StudentMijiCard?>(null) }
    var viewingPdf by remember { mutableStateOf<ViewingMijiPdf?>(null) }
    val scrollState = rememberScrollState()

    // Runs on first composition and again whenever the vehicle tab or the login state changes.
    // reload launches in the remembered scope, not in this effect's scope, so a load already in
    // flight is not cancelled when the keys change; the generation check inside reload decides
    // which result is kept.
    LaunchedEffect(selectedCar, loggedIn) {
        reload(scope, loadingState, errorMsgState, repository, catalogState, selectedCar)
    }

    // 优先使用传入的口令，否则读取一次剪贴板。
    LaunchedEffect(autoRedeemToken, loggedIn) {
        if (autoRedeemToken.isNotBlank()) {
            // A logged-in user has the passed token redeemed at once. A guest only gets it stored
            // and prefilled; because loggedIn is a key of this effect, the effect reruns after a
            // later login and then redeems it.
            if (loggedIn) {
                doRedeem(
                    loggedIn, context, onLogin, scope, showActivationModalState, redeemingState, repository,
                    detectedClipTokenState, inputCodeState, selectedStageCodeState, selectedCarState,
                    loadingState, errorMsgState, catalogState, autoRedeemToken, true
                )
            } else {
                // Storing the token as detected switches the modal to its auto-detected hint. The
                // input field is prefilled only when the user has not already typed something.
                detectedClipToken = autoRedeemToken
                if (inputCode.isBlank()) inputCode = autoRedeemToken
            }
            // Returning here skips the clipboard read, so a passed-in token always takes
            // precedence over clipboard contents.
            return@LaunchedEffect
        }
        // Read failures become null inside readClipboardTextSafe, and
        // MijiRepository.extractMijiClipboardToken decides what counts as a token. A null or blank
        // token leaves the state untouched. Nothing is redeemed on this path; the token only
        // prefills the modal.
        val clip = readClipboardTextSafe(context)
        val token = MijiRepository.extractMijiClipboardToken(clip)
        if (!token.isNullOrBlank()) {
            detectedClipToken = token
            if (inputCode.isBlank()) inputCode = token
        }
    }

    // With no catalog yet, stages is empty and stage is null. A selected code missing from the
    // catalog falls back to the first stage: e.g. selectedStageCode "k4" with stages [pre, k1]
    // shows pre. The chip row then highlights pre too, because it compares against stage?.code
    // rather than selectedStageCode.
    val stages = catalog?.stages.orEmpty()
    val stage = stages.firstOrNull { it.code == selectedStageCode } ?: stages.firstOrNull()
    // 当前车型支持的阶段；若一个都没有则退回全部阶段
    val carStages = stages.filter { it.carSupported }.ifEmpty { stages }
    // True when there are no stages at all, which includes the loading state and a failure with no
    // catalog, or when any stage usable for this vehicle is locked. It reads unlocked only, so a
    // free stage whose unlocked flag is false still counts as locked. Example: pre unlocked and k1
    // locked, both supported, gives true.
    val anyLocked = carStages.isEmpty() || carStages.any { !it.unlocked }

    // The page is a fixed header above a weighted, scrolling body. The dialogs declared after this
    // Column are drawn over it when their state is set.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MijiPaper)
            .navigationBarsPadding()
    ) {
        // 顶部红色英雄条
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.horizontalGradient(listOf(MijiDeepRed, MijiPrimaryRed)))
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 12.dp)
        ) {
            Text(
                "‹ 返回",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onBack)
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                color = Color(0xFFFFF8E6),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "2027最新版驾考秘籍",
                color = Color(0xFFFFF8E6),
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.align(Alignment.Center)
            )
            // Hides the header's activation entry once every stage usable for the vehicle is
            // unlocked. Locked cards further down still open the same modal regardless of this
            // flag.
            if (anyLocked) {
                Text(
                    "激活密钥",
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .clip(CircleShape)
                        .background(Color(0xFFFFF0BD))
                        .clickable { showActivationModal = true }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = MijiDeepRed,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }

        // weight(1f) gives the body whatever height the header leaves, so only the body scrolls.
        // scrollState is remembered above, so the scroll position survives recomposition.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 车型切换
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping a tab writes its code into selectedCar, which restarts the loading
                // effect. Tapping the tab that is already active writes an equal value, so the
                // effect's keys do not change and nothing reloads. If selectedCar is outside these
                // three codes, no tab looks active.
                STUDENT_CAR_TABS.forEach { (code, label) ->
                    val active = code == selectedCar
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(CircleShape)
                            .background(if (active) MijiPrimaryRed else Color.White)
                            .border(1.dp, if (active) MijiPrimaryRed else MijiGoldBorder, CircleShape)
                            .clickable { selectedCar = code }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            label,
                            color = if (active) Color(0xFFFFF8E6) else MijiInk,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                }
            }

            // 阶段选择
            if (stages.isNotEmpty()) {
                // The chips scroll sideways with their own remembered scroll state. Tapping a chip
                // only changes the selection and triggers no load, since stage content comes from
                // the catalog already held.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    stages.forEach { item ->
                        val active = item.code == (stage?.code ?: "")
                        Column(
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (active) MijiGoldBg else Color.White)
                                .border(
                                    if (active) 1.5.dp else 1.dp,
                                    if (active) MijiPrimaryRed else Color(0xFFE7DDD2),
                                    RoundedCornerShape(12.dp)
                                )
                                .clickable { selectedStageCode = item.code }
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                item.name,
                                color = if (active) MijiDeepRed else MijiInk,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // Free takes precedence over unlocked: a stage with isFree true shows
                            // the free label in green whatever its unlocked flag is. Only stages
                            // that are neither free nor unlocked get the muted locked label.
                            Text(
                                if (item.isFree) "免费看" else if (item.unlocked) "已解锁" else "未解锁",
                                color = if (!item.isFree && !item.unlocked) MijiMuted else MijiGreen,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            when {
                // The order of these branches sets the priority: spinner while loading, then the
                // error panel with retry, then stage content. A null stage, meaning an empty or
                // missing catalog, renders nothing here.
                loading -> Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 42.dp),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(color = MijiPrimaryRed) }
                errorMsg.isNotBlank() -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(errorMsg, color = MijiDeepRed, fontSize = 14.sp)
                    Spacer(Modifier.height(10.dp))
                    // The retry control calls reload directly with the current selectedCar,
                    // outside the effect. It bumps the generation like any other reload.
                    Text(
                        "重试",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(MijiPrimaryRed)
                            .clickable { reload(scope, loadingState, errorMsgState, repository, catalogState, selectedCar) }
                            .padding(horizontal = 18.dp, vertical = 7.dp)
                    )
                }
                stage != null -> {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.White)
                            .border(1.dp, MijiGoldBorder, RoundedCornerShape(16.dp))
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                stage.fullName,
                                modifier = Modifier.weight(1f),
                                color = MijiDeepRed,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                            // The badge reflects the stage's unlocked flag only. A free but not
                            // unlocked stage therefore shows the pending badge here, even though
                            // its chip says it is free.
                            Text(
                                if (stage.unlocked) "已解锁完整版" else "待解锁",
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .background(if (stage.unlocked) MijiGreen else MijiGoldBg)
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                                color = if (stage.unlocked) Color.White else MijiDeepRed,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Text(stage.tagline, color = MijiMuted, fontSize = 13.sp, lineHeight = 19.sp)
                        // There are three exclusive cases. An unsupported vehicle shows the
                        // server's carNotice, or a default hint pointing to the small-car tab. An
                        // unlocked stage offers the full PDF. Any other stage offers the trial
                        // PDF. An unsupported stage shows no PDF even when it is unlocked.
                        if (!stage.carSupported) {
                            Text(
                                stage.carNotice.ifBlank { "当前车型暂未提供该实操阶段秘籍，可切换小车查看" },
                                color = MijiMuted,
                                fontSize = 13.sp
                            )
                        } else if (stage.unlocked) {
                            // A local val can be smart-cast after the null check for use inside
                            // the click lambda. A missing PDF or a blank URL shows no button at
                            // all.
                            val fullPdf = stage.fullPdf
                            if (fullPdf != null && fullPdf.url.isNotBlank()) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(MijiPrimaryRed)
                                        .clickable {
                                            // A blank PDF title falls back to the stage's full
                                            // name, so the viewer has a heading whenever either
                                            // one is set.
                                            viewingPdf = ViewingMijiPdf(
                                                fullPdf.title.ifBlank { stage.fullName },
                                                fullPdf.url
                                            )
                                        }
                                        .padding(vertical = 11.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        "阅读完整版 PDF（共 ${fullPdf.pages} 页 · 大字护眼）",
                                        color = Color(0xFFFFF8E6),
                                        fontSize = 14.5.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        } else {
                            // Same pattern as the full PDF: no link appears without a non-blank
                            // URL. The label shows trialPages, and the title falls back to the
                            // stage name plus a trial suffix.
                            val trialPdf = stage.trialPdf
                            if (trialPdf != null && trialPdf.url.isNotBlank()) {
                                Text(
                                    "先免费试读前 ${trialPdf.trialPages} 页 PDF ›",
                                    modifier = Modifier
                                        .align(Alignment.CenterHorizontally)
                                        .clickable {
                                            viewingPdf = ViewingMijiPdf(
                                                trialPdf.title.ifBlank { stage.name + "试读版" },
                                                trialPdf.url
                                            )
                                        }
                                        .padding(vertical = 4.dp),
                                    color = MijiDeepRed,
                                    fontSize = 13.5.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }

                    // 高清长图列表
                    val cards = stage.cards
                    // Cards are listed only for a stage the vehicle supports, which matches the
                    // panel above. An empty card list hides the whole section, header included.
                    if (stage.carSupported && cards.isNotEmpty()) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(16.dp))
                                .background(Color.White)
                                .border(1.dp, Color(0xFFECE2D6), RoundedCornerShape(16.dp))
                                .padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                "手机端 1080P 高清大字长图（共 ${cards.size} 篇）",
                                color = MijiInk,
                                fontSize = 14.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // Dividers go only between rows, so n cards get n−1 dividers. Row
                            // numbers are 1-based: index 0 shows "1".
                            cards.forEachIndexed { index, card ->
                                if (index > 0) {
                                    HorizontalDivider(color = Color(0xFFF2EAE0))
                                }
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // A card opens in the image viewer only when it is
                                            // unlocked and has a URL. Any other tap opens the
                                            // activation modal instead, including a tap on an
                                            // unlocked card with a blank URL.
                                            if (card.unlocked && card.url.isNotBlank()) {
                                                viewingCard = card
                                            } else {
                                                showActivationModal = true
                                            }
                                        }
                                        .padding(vertical = 7.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Box(
                                        modifier = Modifier
                                            .size(26.dp)
                                            .clip(CircleShape)
                                            .background(if (card.unlocked) Color(0xFFE6F8F1) else MijiGoldBg),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            "${index + 1}",
                                            color = if (card.unlocked) MijiGreen else MijiDeepRed,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    Spacer(Modifier.width(10.dp))
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            card.title,
                                            color = MijiInk,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                        // The subtitle line is left out entirely when blank, so
                                        // rows without one are shorter.
                                        if (card.subtitle.isNotBlank()) {
                                            Text(
                                                card.subtitle,
                                                color = MijiMuted,
                                                fontSize = 12.sp,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                        }
                                    }
                                    Text(
                                        if (card.unlocked) "查看高清图 ›" else "解锁 ›",
                                        color = if (card.unlocked) MijiGreen else MijiPrimaryRed,
                                        fontSize = 12.5.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }

                    // 全科合订本
                    val bundles = catalog?.bundles.orEmpty()
                    // Bundles come from the catalog rather than from the selected stage, so the
                    // same section appears under whichever stage is shown. It is omitted when the
                    // list is empty.
                    if (bundles.isNotEmpty()) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(16.dp))
                                .background(Color.White)
                                .border(1.dp, MijiGoldBorder, RoundedCornerShape(16.dp))
                                .padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                "2027 全科典藏合订本 PDF",
                                color = MijiDeepRed,
                                fontSize = 14.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                            bundles.forEach { bundle ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(MijiPaper)
                                        .clickable {
                                            // An unlocked bundle opens in the PDF viewer.
                                            // Otherwise a logged-in user is sent to purchase with
                                            // a fixed course label, and a guest to login. Unlike
                                            // cards, a locked bundle never opens the activation
                                            // modal.
                                            if (bundle.unlocked) {
                                                viewingPdf = ViewingMijiPdf(bundle.title, bundle.url)
                                            } else if (loggedIn) {
                                                onBuy("入门、3+1、4+1 三阶段快速上岸")
                                            } else {
                                                onLogin()
                                            }
                                        }
                                        .padding(horizontal = 12.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            bundle.title,
                                            color = MijiInk,
                                            fontSize = 13.5.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                        Text(
                                            "共 ${bundle.pages} 页 · 购买实操/全科课程自动解锁",
                                            color = MijiMuted,
                                            fontSize = 11.5.sp
                                        )
                                    }
                                    Text(
                                        if (bundle.unlocked) "立即阅读 ›" else "购课解锁 ›",
                                        color = if (bundle.unlocked) MijiGreen else MijiPrimaryRed,
                                        fontSize = 12.5.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }

    }

    // 激活密钥弹窗
    if (showActivationModal) {
        // Back press, backdrop taps and the close button are all disabled while a redemption runs.
        // The modal therefore stays open until doRedeem clears the redeeming flag.
        Dialog(
            onDismissRequest = { if (!redeeming) showActivationModal = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // With platform default width turned off, this Box fills the dialog window and serves
            // as a dimmed backdrop; tapping it closes the modal.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x88000000))
                    .clickable(enabled = !redeeming) { showActivationModal = false }
                    .padding(horizontal = 24.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White)
                        .border(1.5.dp, MijiGoldBorder, RoundedCornerShape(20.dp))
                        .clickable(enabled = false) {}
                        .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "激活秘籍密钥",
                            modifier = Modifier.weight(1f),
                            color = MijiDeepRed,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        Box(
                            modifier = Modifier
                                .size(30.dp)
                                .clip(CircleShape)
                                .background(Color(0xFFF6EFE5))
                                .clickable(enabled = !redeeming) { showActivationModal = false },
                            contentAlignment = Alignment.Center
                        ) {
                            Text("✕", color = MijiMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    // The hint switches to the auto-detected wording whenever detectedClipToken is
                    // non-blank. doRedeem clears that token after a successful redemption, which
                    // restores the default hint.
                    Text(
                        if (!detectedClipToken.isNullOrBlank()) {
                            "已自动识别剪贴板专属密钥，点击「立即激活」即可解锁对应学习权益"
                        } else {
                            "输入课程激活码或秘籍口令，立即解锁对应阶段高清长图与完整 PDF"
                        },
                        color = MijiMuted,
                        fontSize = 13.sp,
                        lineHeight = 19.sp
                    )
                    OutlinedTextField(
                        value = inputCode,
                        onValueChange = { inputCode = it },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("秘钥…") },
                        shape = RoundedCornerShape(11.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = MijiInk,
                            unfocusedTextColor = MijiInk,
                            focusedContainerColor = Color(0xFFFFFDF8),
                            unfocusedContainerColor = Color(0xFFFFFDF8),
                            focusedBorderColor = MijiPrimaryRed,
                            unfocusedBorderColor = MijiGoldBorder
                        )
                    )
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Box(
                            modifier = Modifier
                                .weight(0.82f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(MijiGoldBg)
                                .border(1.dp, MijiGoldBorder, RoundedCornerShape(10.dp))
                                .clickable {
                                    // Reads the clipboard on demand and trims it. When a token can
                                    // be extracted, only the token is pasted; otherwise the whole
                                    // trimmed text is pasted. Unlike the read on entry, this does
                                    // not set detectedClipToken, so the hint text stays unchanged.
                                    val text = readClipboardTextSafe(context).orEmpty().trim()
                                    if (text.isNotBlank()) {
                                        inputCode = MijiRepository.extractMijiClipboardToken(text) ?: text
                                        Toast.makeText(context, "已粘贴密钥", Toast.LENGTH_SHORT).show()
                                    } else {
                                        Toast.makeText(context, "剪贴板暂无密钥内容", Toast.LENGTH_SHORT).show()
                                    }
                                }
                                .padding(vertical = 11.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("粘贴密钥", color = MijiDeepRed, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                        // Disables the button while a redemption runs and for whitespace-only
                        // input, e.g. "   ". doRedeem checks both conditions again before
                        // launching.
                        val canRedeem = !redeeming && inputCode.trim().isNotEmpty()
                        Box(
                            modifier = Modifier
                                .weight(1.18f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (canRedeem) MijiPrimaryRed else Color(0xFFE39E9E))
                                .clickable(enabled = canRedeem) {
                                    // closeModalOnSuccess keeps its default, so a successful
                                    // redemption closes the modal. For a guest, the same call
                                    // closes the modal and routes to login instead of redeeming.
                                    doRedeem(
                                        loggedIn, context, onLogin, scope, showActivationModalState, redeemingState,
                                        repository, detectedClipTokenState, inputCodeState, selectedStageCodeState,
                                        selectedCarState, loadingState, errorMsgState, catalogState, inputCode
                                    )
                                }
                                .padding(vertical = 11.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The label tracks the same states doRedeem distinguishes: in
                            // progress, logged in, or guest, where the tap leads to login first.
                            Text(
                                if (redeeming) "激活中..." else if (loggedIn) "立即激活" else "登录并激活",
                                color = Color(0xFFFFF8E6),
                                fontSize = 14.5.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                    }
                    HorizontalDivider(color = Color(0xFFF3EAE0))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("注：购买课程后可全部查看", color = MijiMuted, fontSize = 12.sp)
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "去购买 ›",
                            modifier = Modifier
                                .clickable {
                                    // The modal is hidden before control passes to the host.
                                    // Guests are sent to login rather than purchase.
                                    showActivationModal = false
                                    if (loggedIn) onBuy("入门、3+1、4+1 三阶段快速上岸") else onLogin()
                                }
                                .padding(vertical = 2.dp),
                            color = MijiPrimaryRed,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }

    // 大图查看
    viewingCard?.let { card ->
        Dialog(
            onDismissRequest = { viewingCard = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // The card viewer is a black full-screen dialog: a header with the title and a close
            // action, then the image in a vertically scrolling column, so tall images can be read
            // top to bottom.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MijiDeepRed)
                        .statusBarsPadding()
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        card.title,
                        modifier = Modifier.weight(1f),
                        color = Color(0xFFFFF8E6),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        "关闭",
                        color = Color(0xFFFFF0BD),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { viewingCard = null }
                    )
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                ) {
                    // FillWidth scales the image to the dialog's width and keeps its aspect ratio,
                    // so the image's own proportions decide its height. The enclosing
                    // verticalScroll lets that height exceed the screen.
                    AsyncImage(
                        model = card.url,
                        contentDescription = card.title,
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.FillWidth
                    )
                }
            }
        }
    }

    // Drawn whenever viewingPdf is set. The close callback clears the state, which removes the
    // viewer on the next recomposition.
    viewingPdf?.let { pdf ->
        MijiInAppPdfViewer(pdf, { viewingPdf = null })
    }
}

// -------- 状态读写辅助 --------
private fun readSelectedCar(state: MutableState<String>): String = state.value
/**
 * Thin accessors over MutableState, used by the non-composable helpers below to read and write the
 * screen's holders. Writes made here from launched coroutines reach the composition like writes
 * made through the delegates.
 */
private fun readSelectedStageCode(state: MutableState<String>): String = state.value
private fun readShowActivationModal(state: MutableState<Boolean>): Boolean = state.value
private fun readDetectedClipToken(state: MutableState<String?>): String? = state.value
private fun readLoading(state: MutableState<Boolean>): Boolean = state.value
private fun readInputCode(state: MutableState<String>): String = state.value
private fun readRedeeming(state: MutableState<Boolean>): Boolean = state.value
private fun readErrorMsg(state: MutableState<String>): String = state.value
private fun readCatalog(state: MutableState<StudentMijiCatalog?>): StudentMijiCatalog? = state.value
private fun readCard(state: MutableState<StudentMijiCard?>): StudentMijiCard? = state.value
private fun readViewingPdf(state: MutableState<ViewingMijiPdf?>): ViewingMijiPdf? = state.value
private fun setSelectedCar(state: MutableState<String>, value: String) { state.value = value }
private fun setSelectedStageCode(state: MutableState<String>, value: String) { state.value = value }
private fun setShowActivationModal(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setDetectedClipToken(state: MutableState<String?>, value: String?) { state.value = value }
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setInputCode(state: MutableState<String>, value: String) { state.value = value }
private fun setRedeeming(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setErrorMsg(state: MutableState<String>, value: String) { state.value = value }
private fun setCatalog(state: MutableState<StudentMijiCatalog?>, value: StudentMijiCatalog?) { state.value = value }
private fun setCard(state: MutableState<StudentMijiCard?>, value: StudentMijiCard?) { state.value = value }
private fun setViewingPdf(state: MutableState<ViewingMijiPdf?>, value: ViewingMijiPdf?) { state.value = value }

/**
 * Keeps one generation counter per catalog holder, so separate screen instances do not interfere.
 * Weak keys let an entry go once its holder is no longer referenced.
 */
private val reloadGenerations = WeakHashMap<MutableState<StudentMijiCatalog?>, Int>()

private fun reload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    repository: MijiRepository,
    catalog: MutableState<StudentMijiCatalog?>,
    car: String
) {
    // Each call starts its own coroutine, so overlapping reloads finish in any order; only the most
    // recently started one applies its result.
    scope.launch {
        // The counter is read and bumped at the start of the coroutine, before the suspending
        // load, so each reload gets a higher number than every earlier reload on this holder.
        // Example: the first call gets 1, and a second call made while the first is waiting gets
        // 2. When the first load then returns, the map holds 2, not 1, and that result is dropped.
        val generation = (reloadGenerations[catalog] ?: 0) + 1
        reloadGenerations[catalog] = generation
        // Loading is raised and any old error cleared before the load starts, so the body shows
        // the spinner for its whole duration.
        setLoading(loading, true)
        setErrorMsg(errorMsg, "")
        // The check runs after success and failure alike. A superseded load returns without
        // touching loading or the error, which leaves clearing the spinner to the newer load.
        runCatching { repository.loadCatalog(car) }
            .also { if (reloadGenerations[catalog] != generation) return@launch }
            .onSuccess {
                setCatalog(catalog, it)
                setLoading(loading, false)
            }
            .onFailure {
                // A failure keeps the previous catalog in its holder, but the error panel shows
                // because its branch comes before stage content. An exception without a message
                // falls back to a generic load-failure text.
                setLoading(loading, false)
                setErrorMsg(errorMsg, it.message ?: "秘籍目录加载失败")
            }
    }
}

/**
 * Redeems a code and writes every outcome straight into the holders it is given; context is used
 * only for toasts. Callers pass the login flag and login callback, so this function does not read
 * them from the composition.
 */
private fun doRedeem(
    authed: Boolean,
    context: Context,
    goLogin: () -> Unit,
    scope: CoroutineScope,
    showActivationModal: MutableState<Boolean>,
    redeeming: MutableState<Boolean>,
    repository: MijiRepository,
    detectedClipToken: MutableState<String?>,
    inputCode: MutableState<String>,
    selectedStageCode: MutableState<String>,
    selectedCar: MutableState<String>,
    loading: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    catalog: MutableState<StudentMijiCatalog?>,
    code: String,
    /**
     * 是否在兑换成功后自动关闭激活弹窗。默认 true。
     */
    closeModalOnSuccess: Boolean = true,
) {
    // Guests never reach the repository: the modal is hidden, a toast asks them to log in, and
    // goLogin hands over to the host. inputCode is not cleared, so the entered code is still there
    // when the modal is reopened after login.
    if (!authed) {
        setShowActivationModal(showActivationModal, false)
        Toast.makeText(context, "请先登录后激活并绑定秘籍权益", Toast.LENGTH_SHORT).show()
        goLogin()
        return
    }
    val trimmed = code.trim()
    // Blank codes, and calls made while redeeming is already set, return silently. This keeps
    // repeated taps from starting another request.
    if (trimmed.isBlank() || readRedeeming(redeeming)) return
    scope.launch {
        setRedeeming(redeeming, true)
        // The result's message is toasted whether or not success is true. A rejected code
        // therefore gives feedback but leaves the modal, the input and the detected token as they
        // were.
        runCatching { repository.redeem(trimmed) }
            .onSuccess { result ->
                Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                if (result.success) {
                    setDetectedClipToken(detectedClipToken, null)
                    if (closeModalOnSuccess) {
                        setShowActivationModal(showActivationModal, false)
                    }
                    setInputCode(inputCode, "")
                    // 把服务端返回的车型/科目应用到 tab
                    if (result.stage in setOf("pre", "k1", "k2", "k3", "k4")) {
                        setSelectedStageCode(selectedStageCode, result.stage)
                    }
                    if (result.carType in setOf("small", "truck", "moto")) {
                        setSelectedCar(selectedCar, result.carType)
                    }
                    // The reload uses the vehicle code just written above. If the vehicle changed,
                    // the loading effect also restarts and starts its own reload. The generation
                    // counter then lets whichever of the two started last apply its result.
                    reload(scope, loading, errorMsg, repository, catalog, readSelectedCar(selectedCar))
                }
            }
            .onFailure {
                // A thrown error, e.g. a network failure, only produces a toast; the modal, the
                // input and the detected token stay unchanged.
                Toast.makeText(context, it.message ?: "密钥验证失败", Toast.LENGTH_SHORT).show()
            }
        // Reached after both branches, so the redeem button and modal dismissal are enabled again
        // whatever the outcome.
        setRedeeming(redeeming, false)
    }
}

// -------- 点击回调辅助 --------
private fun onCarSelected(value: String, selectedCarState: MutableState<String>) {
    // Writes the vehicle code into the holder. As with a tab tap, a changed value restarts the
    // loading effect.
    setSelectedCar(selectedCarState, value)
}

/**
 * Chooses one of three outcomes. An unlocked bundle with a non-blank URL opens in the PDF viewer.
 * Otherwise, when the caller's unlocked flag is true, switchStageFn receives "k3". Otherwise
 * openActivationFn runs. The bundle's own flag and the parameter are checked separately: e.g.
 * bundle.unlocked true with a blank URL, and unlocked true, switches to k3.
 */
private fun onBundleClick(
    bundle: StudentMijiBundle,
    unlocked: Boolean,
    switchStageFn: (String) -> Unit,
    openActivationFn: () -> Unit,
    viewingPdfState: MutableState<ViewingMijiPdf?>
) {
    if (bundle.unlocked && bundle.url.isNotBlank()) {
        // 解锁且有 URL → 打开 PDF
        setViewingPdf(viewingPdfState, ViewingMijiPdf(title = bundle.title, url = bundle.url))
    } else if (unlocked) {
        // 否则切到科目三
        switchStageFn("k3")
    } else {
        openActivationFn()
    }
}

/**
 * The modal is hidden in both branches. Which route follows depends only on authed: "k2" goes to
 * switchStageFn for a logged-in user, and guests go to login.
 */
private fun onNotUnlockedClick(
    authed: Boolean,
    switchStageFn: (String) -> Unit,
    goLoginFn: () -> Unit,
    showActivationModalState: MutableState<Boolean>
) {
    // 弹窗先关闭，再路由
    setShowActivationModal(showActivationModalState, false)
    if (authed) {
        // 已登录 → 切到科目二
        switchStageFn("k2")
    } else {
        goLoginFn()
    }
}

/**
 * getSystemService may return null, and hasPrimaryClip guards an empty clipboard. Only the first
 * clip item is read; coercing it to text means non-text items still yield a string where they can.
 * runCatching turns any thrown exception into null, so callers only ever see text or null.
 */
private fun readClipboardTextSafe(context: Context): String? = runCatching {
    val cm = context.getSystemService(ClipboardManager::class.java) ?: return@runCatching null
    if (!cm.hasPrimaryClip()) return@runCatching null
    cm.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()
}.getOrNull()
