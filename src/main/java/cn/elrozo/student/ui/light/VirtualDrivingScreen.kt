/*
 * Renders a landscape cockpit for lighting drills, driven entirely by a VirtualDrivingViewModel
 * that is keyed per field and start direction. VirtualDrivingScreen handles the platform side. It
 * pins the orientation, wires an audio player and host pause events into the model, preloads the
 * CDN images, and waits on the access check before passing the collected state to
 * VirtualDrivingContent. The content composable holds no state of its own: every tap, swipe or
 * hold goes to a model method, and every visible change comes back through the next
 * VirtualDrivingUiState. Sizes come from scale helpers applied to a fixed design width. The URL
 * maps built here serve both the preloading and the rendering.
 */
package cn.elrozo.student.ui.light

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.data.light.LightRepository
import coil.Coil
import coil.request.ImageRequest
import android.content.ContextWrapper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import cn.elrozo.student.R
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.BoxWithConstraintsScope

// Screen composable that sets up the view model, the lifecycle and orientation effects, the audio
// player, image preloading and the access-check states, then shows the driving content.
@Composable
fun VirtualDrivingScreen(
    repository: LightRepository,
    cdnBaseUrl: String,
    fieldId: String,
    forwardStart: Boolean,
    onBack: () -> Unit,
    onRequirePurchase: () -> Unit,
) {
    // The key combines field and direction, so field "12" started forward gives
    // "light-virtual-12-true". A different field or direction therefore gets its own view model
    // instead of reusing the one stored for the same owner.
    val sessionKey = "light-virtual-$fieldId-$forwardStart"
    // The factory fixes repository, field and direction at creation. Under an existing key,
    // viewModel returns the stored instance, so changed arguments with the same key have no
    // effect.
    val model: VirtualDrivingViewModel = viewModel(
        key = sessionKey,
        factory = VirtualDrivingViewModel.factory(repository, fieldId, forwardStart),
    )
    // Each emission recomposes the screen, and every branch below reads this one snapshot.
    val state by model.state.collectAsState()
    val context = LocalContext.current
    // Remembered per context so the unwrap loop does not run on every recomposition. The result is
    // null when no Activity is found, and then every orientation call below is skipped through the
    // safe calls.
    val activity = remember(context) { context.findActivity() }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Force landscape while the screen is shown and restore the previous orientation afterwards.
    DisposableEffect(activity) {
        // The current value is read before it is overwritten so onDispose can put it back. It
        // falls back to unspecified when there is no activity.
        val previous = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        onDispose { activity?.requestedOrientation = previous }
    }
    // One player per context. It is released by the effect below, not here.
    val audioPlayer = remember(context) { LightAudioPlayer(context) }
    // Keyed on both the player and the lifecycle owner, so a new player or owner disposes the old
    // observer and player and then attaches the new ones.
    DisposableEffect(audioPlayer, lifecycleOwner) {
        model.attachAudioPlayer(audioPlayer)
        // Only ON_PAUSE reaches the model; other lifecycle events are ignored.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) model.onHostPause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed first so no pause can reach the model during teardown. The model
        // then drops its reference to the player before the player is released.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            model.attachAudioPlayer(null)
            audioPlayer.release()
        }
    }
    // Runs on each change of the flag. When it becomes true, portrait is requested before the
    // purchase flow is opened; a run with false does nothing.
    LaunchedEffect(state.accessDenied) {
        if (state.accessDenied) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            onRequirePurchase()
        }
    }
    // Remembered per base URL, so the maps stay the same objects across recompositions and the
    // preload effect keyed on them runs once per base URL.
    val bgUrls = remember(cdnBaseUrl) { buildBgUrls(cdnBaseUrl) }
    val tipUrls = remember(cdnBaseUrl) { buildTipUrls(cdnBaseUrl) }
    // Preload all background and tip images.
    LaunchedEffect(bgUrls, tipUrls) {
        // Queues 15 requests: 7 backgrounds and 8 tips. Nothing here waits for the results; they
        // only fill the loader's caches ahead of the AsyncImage calls below.
        val imageLoader = Coil.imageLoader(context)
        (bgUrls.values + tipUrls.values).forEach { url ->
            imageLoader.enqueue(ImageRequest.Builder(context).data(url).build())
        }
    }
    // The one exit path for both the back gesture and the exit chip. It requests portrait before
    // onBack, and the orientation effect above still restores the saved value when this composable
    // leaves.
    val exit: () -> Unit = {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        onBack()
    }
    // System back runs the same exit as the on-screen chip.
    BackHandler(onBack = exit)
    // While access is being checked, a spinner replaces the cockpit, and the early return keeps
    // the tabs and controls from rendering.
    if (state.isCheckingAccess) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Color.White)
        }
        return
    }
    // When access is denied, nothing is drawn; navigation is handled by the LaunchedEffect above.
    if (state.accessDenied) return
    // BoxWithConstraints supplies the maxWidth and maxHeight that VirtualDrivingContent scales
    // from.
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        VirtualDrivingContent(bgUrls, model, tipUrls, state, exit)
    }
}

/**
 * Fill for every red button. The same colour value is used for the selected tab label.
 */
private val VirtualRedButtonBg = Color(0xFFC61010)

/**
 * Modifier order matters here. Clip before background rounds the fill, clickable after clip keeps
 * the ripple inside the corners, and padding last keeps the padded area touchable. The caller's
 * modifier comes first, so its size, offset and alignment wrap all of this.
 */
@Composable
private fun VirtualRedButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier =
            modifier
                .clip(RoundedCornerShape(4.dp))
                .background(VirtualRedButtonBg)
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Held to a single line, so a long label is cut instead of wrapping.
        Text(
            text = text,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

/**
 * Keys are the values of state.backgroundKey, 0 through 6. Both URL maps build on the same base
 * path, so a change of cdnBaseUrl rebuilds both.
 */
private fun buildBgUrls(cdnBaseUrl: String): Map<Int, String> {
    val base = LightRepository.joinMediaUrl(cdnBaseUrl, "/images/h5/light")
    return mapOf(
        0 to "$base/bg1.png",
        1 to "$base/bg2.png",
        2 to "$base/bg-shikuandeng-03.png",
        3 to "$base/bg-jinguang-03.png",
        4 to "$base/bg-yuanguangdeng.png",
        5 to "$base/bg-jinwudeng.png",
        6 to "$base/bg-yuanwudeng.png",
    )
}

/**
 * Keys are help step numbers read through currentHelpStep, and they do not follow file-name order:
 * step 1 uses tips2.png. There is no key 6, and neither rendering path has a branch for step 6, so
 * that step shows no tip.
 */
private fun buildTipUrls(cdnBaseUrl: String): Map<Int, String> {
    val base = LightRepository.joinMediaUrl(cdnBaseUrl, "/images/h5/light")
    return mapOf(
        1 to "$base/tips2.png",
        2 to "$base/tips4.png",
        3 to "$base/tips1.png",
        4 to "$base/tips8.png",
        5 to "$base/tips7.png",
        7 to "$base/tips5.png",
        8 to "$base/tips6.png",
        9 to "$base/tips3.png",
    )
}

// Unwraps ContextWrappers until the hosting Activity is found, or null if there is none.
private fun Context.findActivity(): Activity? {
    var current: Context = this
    // Stops at the first Context that is not a wrapper. An Activity is itself a ContextWrapper, so
    // it is caught inside the loop.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

private fun startSessionWhenReady(model: VirtualDrivingViewModel, state: State<VirtualDrivingUiState>) {
    if (!state.value.isLoadingQuestions) {
        model.onStartSession()
    }
}

private fun startSessionWhenReadyAlt(model: VirtualDrivingViewModel, state: State<VirtualDrivingUiState>) {
    if (!state.value.isLoadingQuestions) {
        model.onStartSession()
    }
}

/**
 * The cockpit: scene background, dial, beams, turn stick, fog and hazard controls, the three tabs,
 * the question card and the overlays. Lengths follow a 375-unit-wide design scaled to the shorter
 * screen side.
 */
@Composable
private fun BoxWithConstraintsScope.VirtualDrivingContent(
    bgUrls: Map<Int, String>,
    model: VirtualDrivingViewModel,
    tipUrls: Map<Int, String>,
    state: VirtualDrivingUiState,
    exit: () -> Unit,
) {
    // The shorter side serves as the design width. On an 800 by 400 dp landscape screen, base is
    // 400 dp.
    val base = minOf(maxWidth, maxHeight)
    // With base 400, scale375(24f) gives 400 × 24 / 375 = 25.6 dp. The lambda is remembered per
    // base so it is not rebuilt on each recomposition.
    val scale375 = remember(base) { { px: Float -> (base.value * (px / 375f)).dp } }
    // Same scale for a design twice as wide: scale750(145f) gives 400 × 145 / 750 ≈ 77.3 dp, the
    // same as scale375(72.5f).
    val scale750 = remember(base) { { px: Float -> (base.value * (px / 750f)).dp } }
    // A key missing from the map falls back to key 1, so backgroundKey 7 shows bg2.png.
    val backgroundUrl = bgUrls[state.backgroundKey] ?: bgUrls[1] ?: ""
    AsyncImage(
        model = backgroundUrl,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    )

    // 底部背景
    Box(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            .height(scale375(240f))
    ) {
        // FillBounds stretches the footer to the full width and a height of 240 units, ignoring
        // its aspect ratio.
        Image(
            painter = painterResource(R.drawable.light_virtual_footer_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )

        // 底部控制区域
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .offset(scale375(47.25f), -scale375(169.875f))
                .size(scale375(124.88f))
        ) {
            // Drawn inside a 124.88-unit square raised 169.875 units from the footer's
            // bottom-left. The footer face is drawn first, and the dial and hotspots go on top of
            // it.
            Image(painter = painterResource(R.drawable.light_virtual_footer_left), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
            // Any dialLevel other than 1 or 2, including 0 or an out-of-range value, shows the
            // btn_0 image. Tapping this dial toggles fog; it does not change the dial level.
            Image(
                painter = painterResource(
                    when (state.hardware.dialLevel) {
                        1 -> R.drawable.light_virtual_btn_1
                        2 -> R.drawable.light_virtual_btn_2
                        else -> R.drawable.light_virtual_btn_0
                    }
                ),
                contentDescription = "雾灯开关",
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(scale750(145f))
                    .graphicsLayer {
                        // graphicsLayer enlarges the dial by 10% around its centre while fog is
                        // on, without changing layout, so nothing nearby moves.
                        scaleX = if (state.hardware.fogOn) 1.1f else 1f
                        scaleY = if (state.hardware.fogOn) 1.1f else 1f
                    }
                    .clickable(onClick = model::onFogToggle),
                contentScale = ContentScale.FillBounds,
            )
            // The three hotspots send dial positions 0, 1 and 2 to the model. Their own images
            // never change; the current level is shown only by the dial image above.
            Image(
                painter = painterResource(R.drawable.light_status_off),
                contentDescription = "关闭灯光",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .size(scale375(24f))
                    .clickable { model.onDialChange(0) },
                contentScale = ContentScale.Fit,
            )
            Image(
                painter = painterResource(R.drawable.light_status_position_inactive),
                contentDescription = "示廓灯",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(-scale375(14.475f), scale375(17.475f))
                    .size(scale375(24f))
                    .clickable { model.onDialChange(1) },
                contentScale = ContentScale.Fit,
            )
            Image(
                painter = painterResource(R.drawable.light_status_near_inactive),
                contentDescription = "近光灯",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(-scale375(3f), scale375(49.5f))
                    .size(scale375(24f))
                    .clickable { model.onDialChange(2) },
                contentScale = ContentScale.Fit,
            )
        }

        // 中间区域
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(x = scale375(14f), y = -scale375(3.4875f))
                .size(scale375(285.75f), scale375(136.5f))
        ) {
            // Stick angle follows turnSignal: -1 gives -25°, 1 gives 25°, and any other value
            // leaves it centred.
            val stickRotation = when (state.hardware.turnSignal) {
                -1 -> -25f
                1 -> 25f
                else -> 0f
            }
            // pointerInput(Unit) never restarts its gesture coroutine, so the coroutine reads this
            // holder to always call the current callback.
            val latestSwipe = rememberUpdatedState<(Int) -> Unit>(model::onSwipeControlStick)

            Image(
                painter = painterResource(R.drawable.light_control_stick),
                contentDescription = "转向灯拨杆",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = -scale375(216.975f), y = -scale375(90.4875f))
                    .size(scale375(105f), scale375(53.84f))
                    .graphicsLayer {
                        // With the pivot at the bottom-right corner, the stick swings about that
                        // corner instead of its centre.
                        rotationZ = stickRotation
                        transformOrigin = TransformOrigin(1f, 1f)
                    }
                    // One swipe per drag: right gives 1 (right signal), left gives -1.
                    .pointerInput(Unit) { detectSwipeDrag(latestSwipe) },
                contentScale = ContentScale.FillBounds,
            )
            // Drawn after the stick, so the centre face paints over any area where they overlap.
            Image(
                painter = painterResource(R.drawable.light_virtual_footer_center),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
            // The arrows read leftIndicatorOn and rightIndicatorOn, not turnSignal. The arrow
            // images can therefore switch while the stick angle stays fixed.
            Image(
                painter = painterResource(
                    if (state.leftIndicatorOn) R.drawable.light_status_left_active else R.drawable.light_status_left_inactive
                ),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = scale375(96f), y = scale375(27.975f))
                    .size(scale375(10.98f), scale375(9f))
            )
            // The glow is drawn only while the indicator is on. Its negative offset places it
            // partly outside this box.
            if (state.leftIndicatorOn) {
                Image(
                    painter = painterResource(R.drawable.light_virtual_left_glow),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .offset(x = -scale375(16.5f), y = -scale375(81.1125f))
                        .size(scale375(189f), scale375(114f)),
                    contentScale = ContentScale.FillBounds,
                )
            }
            Image(
                painter = painterResource(
                    if (state.rightIndicatorOn) R.drawable.light_status_right_active else R.drawable.light_status_right_inactive
                ),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = -scale375(96f), y = scale375(27.975f))
                    .size(scale375(10.98f), scale375(9f))
            )
            if (state.rightIndicatorOn) {
                Image(
                    painter = painterResource(R.drawable.light_virtual_right_glow),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(x = scale375(16.5f), y = -scale375(81.1125f))
                        .size(scale375(189f), scale375(114f)),
                    contentScale = ContentScale.FillBounds,
                )
            }
            // Position, fog, near and far telltales each depend on their own flag, so any
            // combination can be lit together.
            if (state.hardware.isPositionOn) {
                Image(
                    painter = painterResource(R.drawable.light_status_position_active),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .offset(x = scale375(82.875f), y = -scale375(67.875f))
                        .size(scale375(9.48f), scale375(6f))
                )
            }
            if (state.hardware.fogOn) {
                Image(
                    painter = painterResource(R.drawable.light_status_fog_active),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .offset(x = scale375(84f), y = -scale375(42.375f))
                        .size(scale375(9.48f), scale375(6f))
                )
            }
            // 近光灯状态图标显示
            if (state.hardware.isNearOn) {
                Image(
                    painter = painterResource(R.drawable.light_status_near_active),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .offset(x = scale375(77.25f), y = -scale375(33.4875f))
                        .size(scale375(9.97f), scale375(6.97f))
                )
            }
            // 远光灯状态图标显示
            if (state.hardware.isFarOn) {
                Image(
                    painter = painterResource(R.drawable.light_status_far_active),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .offset(x = scale375(84f), y = -scale375(60f))
                        .size(scale375(9.48f), scale375(6f))
                )
            }
            // 第 7、8 步帮助提示
            if (state.showHelpTips && (state.currentHelpStep == 7 || state.currentHelpStep == 8)) {
                // Steps 7 and 8 are drawn inside this middle box, so they are positioned relative
                // to it rather than to the footer.
                AsyncImage(
                    model = tipUrls[state.currentHelpStep],
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .offset(x = scale375(16f), y = -scale375(93.75f))
                        .size(scale375(294f), scale375(66.48f)),
                    contentScale = ContentScale.FillBounds
                )
            }
        }

        // 危险警告灯
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(x = -scale750(177f), y = -scale375(50.475f))
                .size(scale375(27.5f), scale375(25f))
                .clickable(onClick = model::onHazardToggle),
            contentAlignment = Alignment.Center
        ) {
            // 危险警告灯激活时的光效
            if (state.hardware.hazardOn && state.blinkVisible) {
                // The circle's radius is 0.85 of the box's larger side. For the 27.5 by 25 unit
                // box, that gives about 23.4 units, so the glow reaches well past the box on every
                // side.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawCircle(
                        color = Color(0x88FF2626), // 红色光效
                        radius = size.maxDimension * 0.85f
                    )
                }
            }

            // 危险警告灯图标
            Image(
                painter = painterResource(R.drawable.light_warning_static),
                contentDescription = "危险警告灯",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // With hazard on, the icon alternates between full opacity and 0.55 in
                        // step with blinkVisible. With hazard off, it stays at full opacity.
                        alpha = if (state.hardware.hazardOn && !state.blinkVisible) 0.55f else 1f
                    },
                contentScale = ContentScale.FillBounds,
            )
        }

        // 底部区域的帮助提示
        if (state.showHelpTips) {
            // Steps 1, 3, 4 and 9 are drawn inside the footer box. Steps 2 and 5 are drawn at
            // screen level further down, and steps 7 and 8 in the middle box.
            when (state.currentHelpStep) {
                1 -> AsyncImage(
                    model = tipUrls[1],
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .offset(x = scale375(140.25f), y = -scale375(187.5f))
                        .size(scale375(309f), scale375(66.48f)),
                    contentScale = ContentScale.FillBounds
                )
                9 -> AsyncImage(
                    model = tipUrls[9],
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .offset(x = scale375(108f), y = -scale375(177.5f))
                        .size(scale375(309f), scale375(66.48f)),
                    contentScale = ContentScale.FillBounds
                )
                3 -> AsyncImage(
                    model = tipUrls[3],
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .offset(x = scale375(140.25f), y = -scale375(225f))
                        .size(scale375(309f), scale375(66.48f)),
                    contentScale = ContentScale.FillBounds
                )
                // Step 4 is anchored bottom-end with the same x offset as the hazard button,
                // scale750(177f).
                4 -> AsyncImage(
                    model = tipUrls[4],
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(x = -scale750(177f), y = -scale375(27.375f))
                        .size(scale375(250.98f), scale375(66.48f)),
                    contentScale = ContentScale.FillBounds
                )
                else -> {}
            }
        }
    }

    // 远近光灯控制
    val highBeamMode = state.hardware.highBeamMode
    // highBeamMode 1 lights the far image, 0 the near image and 2 the alternation image; any other
    // value lights none of them. These controls sit at screen level, so their offsets are measured
    // from the screen's bottom-left.
    Image(
        painter = painterResource(
            if (highBeamMode == 1) R.drawable.light_virtual_distant_active else R.drawable.light_virtual_distant_inactive
        ),
        contentDescription = "远光灯",
        modifier = Modifier
            .align(Alignment.BottomStart)
            .offset(x = scale375(21.4875f), y = -scale375(115.875f))
            .size(scale375(54.75f), scale375(29.47f))
            .clickable { model.onHighBeamClick(1) },
        contentScale = ContentScale.FillBounds,
    )
    // Sends mode 0. The far button above sends 1, and mode 2 comes only from the press-and-hold
    // control below.
    Image(
        painter = painterResource(
            if (highBeamMode == 0) R.drawable.light_virtual_near_active else R.drawable.light_virtual_near_inactive
        ),
        contentDescription = "近光复位",
        modifier = Modifier
            .align(Alignment.BottomStart)
            .offset(x = scale375(73.5f), y = -scale375(84f))
            .size(scale375(36.97f))
            .clickable { model.onHighBeamClick(0) },
        contentScale = ContentScale.FillBounds,
    )
    // Same reason as the swipe holder: the pointerInput(Unit) block below is started once and
    // reads these holders for the current press and release callbacks.
    val onAltPress = rememberUpdatedState<() -> Unit>(model::onAlternationPress)
    val onAltRelease = rememberUpdatedState<() -> Unit>(model::onAlternationRelease)
    Image(
        painter = painterResource(
            if (highBeamMode == 2) R.drawable.light_virtual_near_distant_active else R.drawable.light_virtual_near_distant_inactive
        ),
        contentDescription = "远近光交替",
        modifier = Modifier
            .align(Alignment.BottomStart)
            .offset(x = scale375(106.875f), y = -scale375(54.75f))
            .size(scale375(57.75f), scale375(32.36f))
            // Press and hold: press on touch down, release after the pointer lifts or the
            // gesture is cancelled.
            .pointerInput(Unit) { detectAltKeyGestures(onAltPress, onAltRelease) },
        contentScale = ContentScale.FillBounds,
    )
    // Steps 2 and 5 are placed after the beam controls, so these tips draw above them.
    if (state.showHelpTips) {
        when (state.currentHelpStep) {
            2 -> AsyncImage(
                model = tipUrls[2],
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .offset(x = scale375(33.75f), y = -scale375(97.5f))
                    .size(scale375(309f), scale375(66.48f)),
                contentScale = ContentScale.FillBounds
            )
            5 -> AsyncImage(
                model = tipUrls[5],
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .offset(x = scale375(146.25f), y = -scale375(48.75f))
                    .size(scale375(309f), scale375(66.48f)),
                contentScale = ContentScale.FillBounds
            )
            else -> {}
        }
    }

    // 顶部标签栏
    Row(
        modifier = Modifier
            .align(Alignment.TopStart)
            .fillMaxWidth()
            .height(scale375(52f))
            .background(Color(0x38000000))
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The exit chip runs the same exit as the system back gesture.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0x66000000))
                .clickable(onClick = exit)
                .padding(12.dp, 6.dp)
        ) {
            Text(text = "‹ 退出", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(modifier = Modifier.width(12.dp))
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each label's index is the activeTab value: 0 is help, 1 is the exam and 2 is
            // practice. The start button and retry labels below branch on 1 and 2.
            listOf("新手帮助", "模拟考试", "灯光练习").forEachIndexed { index, label ->
                val selected = state.activeTab == index
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .clickable { model.selectTab(index) }
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = label,
                        color = if (selected) Color(0xFFC61010) else Color.White,
                        fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    if (selected) {
                        Image(
                            painter = painterResource(R.drawable.light_virtual_tab_line),
                            contentDescription = null,
                            modifier = Modifier.size(48.dp, 4.dp),
                            contentScale = ContentScale.FillBounds,
                        )
                    } else {
                        // The 4 dp spacer matches the underline's height, so a label does not jump
                        // up or down when its selection changes.
                        Spacer(modifier = Modifier.height(4.dp))
                    }
                }
            }
        }
        // The trailing spacer keeps the tabs clear of the right edge.
        Spacer(modifier = Modifier.width(56.dp))
    }

    // Opens the full-screen diagram overlay. The overlay's own tap handlers close it again.
    Image(
        painter = painterResource(R.drawable.light_virtual_questions),
        contentDescription = "操作图解",
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .padding(end = scale375(20f))
            .size(scale375(32f))
            .clickable { model.setTipsOverlayVisible(true) }
    )

    // The previous and next buttons send -1 and +1. Whether each appears is decided entirely by
    // model flags.
    if (state.showPrevButton) {
        VirtualRedButton(
            "上一题",
            Modifier
                .align(Alignment.TopEnd)
                .offset(x = -scale375(22f), y = scale375(75f))
                .size(scale375(67f), scale375(33f)),
            { model.onChangePracticeQuestion(-1) }
        )
    }
    if (state.showNextButton) {
        VirtualRedButton(
            "下一题",
            Modifier
                .align(Alignment.TopEnd)
                .offset(x = -scale375(22f), y = scale375(123f))
                .size(scale375(67f), scale375(33f)),
            { model.onChangePracticeQuestion(1) }
        )
    }

    // The exam tab needs examStartVisible and the practice tab needs practiceStartVisible. Because
    // of the else-if, at most one start button is shown.
    if (state.activeTab == 1 && state.examStartVisible) {
        // The tap is ignored while questions load, matching the loading label, so onStartSession
        // is not called before the items arrive.
        VirtualRedButton(
            if (state.isLoadingQuestions) "加载中…" else "开始考试",
            Modifier
                .align(Alignment.TopCenter)
                .offset(y = scale375(120f))
                .size(scale375(104f), scale375(36f)),
            { if (!state.isLoadingQuestions) model.onStartSession() }
        )
    } else if (state.activeTab == 2 && state.practiceStartVisible) {
        VirtualRedButton(
            if (state.isLoadingQuestions) "加载中…" else "开始练习",
            Modifier
                .align(Alignment.TopCenter)
                .offset(y = scale375(120f))
                .size(scale375(104f), scale375(36f)),
            { if (!state.isLoadingQuestions) model.onStartSession() }
        )
    }

    // 题目与答题结果
    val currentQuestion = state.currentQuestion
    // The card is hidden when there is no question, while examStartVisible is true, or after the
    // exam is passed.
    if (currentQuestion != null && !state.examStartVisible && !state.isExamPassed) {
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = scale375(66f))
                .fillMaxWidth(0.46f)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0x55000000))
                .padding(14.dp, 10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // In help mode the title and the verdict are hidden, leaving the countdown and the
            // correct steps.
            if (!state.showHelpTips) {
                Text(
                    text = currentQuestion.title,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 21.sp
                )
            }
            // A countdown of 0 hides the line even while showCountdown is true.
            if (state.showCountdown && state.countdownSeconds > 0) {
                Text(
                    text = "请在规定时间内完成操作：" + state.countdownSeconds + "秒",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Color(0xFFFFE58F),
                    fontSize = 14.sp
                )
            }
            if (state.showAnswer) {
                if (!state.showHelpTips) {
                    Row(modifier = Modifier.padding(top = 8.dp)) {
                        Text(text = "您的操作：", color = Color.White, fontSize = 14.sp)
                        Text(
                            text = if (state.isError) "错误" else "正确",
                            color = Color(if (state.isError) 0xFFF5584E else 0xFF00FF78),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // The correct steps appear whenever skills is non-blank, including in help mode.
                if (currentQuestion.skills.isNotBlank()) {
                    Text(
                        text = "正确步骤：" + currentQuestion.skills,
                        modifier = Modifier.padding(top = 6.dp),
                        color = Color.White,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )
                }
                // The retry row appears only after a wrong answer outside help mode.
                if (state.isError && !state.showHelpTips) {
                    Row(
                        modifier = Modifier.padding(top = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The hint button appears only before the last item. With 5 items,
                        // lastIndex is 4, so steps 0 to 3 show it and step 4 does not. An empty
                        // list gives lastIndex -1 and hides it.
                        if (state.step < state.items.lastIndex) {
                            VirtualRedButton("查看操作提示", Modifier.height(30.dp), model::onShowCurrentQuestionHelp)
                        }
                        // The retry label depends on the tab. Tab 0 gets no retry button, only the
                        // hint button.
                        if (state.activeTab == 1) {
                            VirtualRedButton("再考一次", Modifier.height(30.dp), model::onRestartCurrent)
                        } else if (state.activeTab == 2) {
                            VirtualRedButton("再练一次", Modifier.height(30.dp), model::onRestartCurrent)
                        }
                    }
                }
            }
        }
    }

    // 引导完成
    if (state.isHelpCompleted) {
        // Shown when the guided help is finished. It offers two choices: close the guide, or run
        // the help tab again.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xAA000000))
                .padding(24.dp, 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "已正确完成引导", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                VirtualRedButton("关闭引导", Modifier.height(32.dp), model::onCloseHelp)
                // Practising again reselects tab 0 through selectTab, the same call the tab row
                // makes.
                VirtualRedButton("再练一次", Modifier.height(32.dp), { model.selectTab(0) })
            }
        }
    }

    // 考试通过
    if (state.isExamPassed) {
        // The pass panel also hides the question card, through the isExamPassed check above.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xB3000000))
                .padding(28.dp, 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "恭喜您，顺利通过考试！",
                color = Color(0xFF00FF78),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(14.dp))
            // The retake reuses onRestartCurrent, the same call as the retry button on a wrong
            // answer.
            VirtualRedButton("再考一次", Modifier.height(34.dp), model::onRestartCurrent)
        }
    }

    // The toast stays until it is tapped, which calls clearToast, or until the model clears
    // toastMessage.
    state.toastMessage?.let { message ->
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 24.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xCC000000))
                .clickable(onClick = model::clearToast)
                .padding(18.dp, 8.dp)
        ) {
            Text(text = message, color = Color.White, fontSize = 13.sp)
        }
    }

    // 操作图解浮层
    if (state.showTipsOverlay) {
        // The overlay is drawn last, so it sits above the whole cockpit. Tapping anywhere on it
        // hides it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable { model.setTipsOverlayVisible(false) }
        ) {
            Image(
                painter = painterResource(R.drawable.light_virtual_tips_bg),
                contentDescription = "灯光操作图解",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // The close icon performs the same hide action as tapping the background.
            Image(
                painter = painterResource(R.drawable.light_virtual_close),
                contentDescription = "关闭",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(22.dp)
                    .size(28.dp)
                    .clickable { model.setTipsOverlayVisible(false) }
            )
        }
    }
}
