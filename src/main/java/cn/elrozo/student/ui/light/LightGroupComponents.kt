/*
 * Draws a vehicle light-control screen in Compose: an animated dashboard picture, a five-column
 * picker of light groups and a four-column grid of switch cards. Callers pass in the selected
 * light values, the current group id and the hazard flag, and get user actions back through
 * onSelect, onToggle and the alternation press and release callbacks. The file keeps no state of
 * its own beyond animation clocks and a short pulse flag. LightSwitchPanel works out each card's
 * selected and alternation-slot state from the order of selectedValues, then hands it to the
 * private LightSwitchCard, which picks its icon through drawableRes.
 */
package cn.elrozo.student.ui.light

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.student.R
import cn.elrozo.student.data.light.LightButtonSpec
import cn.elrozo.student.data.light.LightGroup
import cn.elrozo.student.data.light.LightGroupEngine
import kotlinx.coroutines.delay

/**
 * Maps each selected light value to a flag and turns those flags into glows, knob and stick poses
 * and blinking indicators on a fixed 650:338 picture; values not among the known constants are
 * ignored.
 */
@Composable
fun CarLightDashboard(
    selected: List<Int>,
    alternationPulse: Int,
    modifier: Modifier = Modifier,
) {
    val upper = selected.contains(LightGroupEngine.LIGHT_NEAR)
    val lower = selected.contains(LightGroupEngine.LIGHT_FAR)
    val floodFull = selected.contains(LightGroupEngine.LIGHT_POSITION)
    val white = selected.contains(LightGroupEngine.LIGHT_FOG)
    val side = selected.contains(LightGroupEngine.LIGHT_HAZARD)
    val alternate = selected.contains(LightGroupEngine.LIGHT_ALTERNATION)
    val left = selected.contains(LightGroupEngine.LIGHT_LEFT)
    val right = selected.contains(LightGroupEngine.LIGHT_RIGHT)
    val statusLeftActive = left || side
    val statusRightActive = right || side
    // Keyed on the pulse value, so only a change to a new positive value starts a 1400 ms burst of
    // stick motion; a change during a burst restarts the effect and the window.
    var scalePulse by remember { mutableStateOf(false) }
    LaunchedEffect(alternationPulse) {
        if (alternationPulse > 0) {
            scalePulse = true
            delay(1_400)
            scalePulse = false
        }
    }
    val alternationActive = alternate || scalePulse
    // The first true case wins, so when upper and white are both selected the knob turns to 88
    // degrees, not -80.
    val knobAngle by animateFloatAsState(
        targetValue = when {
            upper -> 88f
            floodFull -> 45f
            white -> -80f
            else -> 0f
        },
        animationSpec = tween(350, easing = CubicBezierEasing(0.22f, 0.61f, 0.36f, 1f)),
        label = "knobAngle",
    )
    // Left is checked before right, so if both are selected the stick tilts to -25 degrees.
    val stickTarget by animateFloatAsState(
        targetValue = when {
            left -> -25f
            right -> 25f
            else -> 0f
        },
        animationSpec = tween(280),
        label = "stickRotation",
    )
    // One infinite transition drives both clocks, the 900 ms hazard blink and the 1800 ms
    // alternation cycle; they run even when nothing is selected.
    val transition = rememberInfiniteTransition(label = "dashboardAnimations")
    // 900 ms cycle. hazardBlinkOn is true for the first 450 ms.
    val hazardBlinkProgress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
        label = "blinkPhase",
    )
    val alternationProgress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1_800, easing = LinearEasing), RepeatMode.Restart),
        label = "alternationPhase",
    )
    val hazardBlinkOn = hazardBlinkProgress < 0.5f
    val warningBlinkAlpha = if (hazardBlinkOn) 1f else 0.15f
    // The warning icon dims to 0.62 only when the hazard flag is set and the blink is in its off
    // half; otherwise it stays fully opaque.
    val warningDimAlpha = if (side && !hazardBlinkOn) 0.62f else 1f
    val alternationSecondHalf = alternationProgress >= 0.5f
    val stickTiltY: Float
    val stickScale: Float
    // Stick phases within the 1800 ms cycle: neutral until 0.18 (324 ms), then tilt 34 degrees and
    // scale 1.08 until 0.52 (936 ms), then tilt -25 and scale 0.92 until 0.84 (1512 ms), then
    // neutral again.
    if (alternationActive && alternationProgress >= 0.18f) {
        if (alternationProgress < 0.52f) {
            stickTiltY = 34f
            stickScale = 1.08f
        } else if (alternationProgress < 0.84f) {
            stickTiltY = -25f
            stickScale = 0.92f
        } else {
            stickTiltY = 0f
            stickScale = 1f
        }
    } else {
        stickTiltY = 0f
        stickScale = 1f
    }

    // Every offset and size below is a fraction of this box's width or height, so the overlays
    // stay aligned at any width; at 650 dp wide the box is 338 dp tall and the knob sits about 141
    // dp from the left.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(650f / 338f)
            .clip(RoundedCornerShape(0.dp)),
    ) {
        val w = maxWidth
        val h = maxHeight
        Image(
            painter = painterResource(R.drawable.light_car_bg_lever_clean),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        // The glow canvas covers the top 58% of the box. Offscreen compositing makes the Screen
        // blends mix the glows with each other inside this layer rather than with the background
        // image.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(h * 0.58f)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
        ) {
            val bw = size.width
            val bh = size.height
            // The flood glow appears only when position is the sole lit mode and alternation is
            // off; the clip at 45% keeps it to the lower part of the canvas, centred on the bottom
            // edge.
            if (floodFull && !upper && !lower && !white && !alternate) {
                val clipY = bh * 0.45f
                clipRect(top = clipY) {
                    drawRect(
                        brush = Brush.radialGradient(
                            colorStops = *arrayOf(
                                0.00f to Color(0x33FFF8D8),
                                0.48f to Color(0x14FFF4CD),
                                0.88f to Color.Transparent,
                            ),
                            center = Offset(bw * 0.5f, bh),
                            radius = bw * 0.65f,
                        ),
                        blendMode = BlendMode.Screen,
                    )
                }
            }
            // && binds tighter than ||, so this reads (upper && !alternate) || (alternationActive
            // && !alternationSecondHalf). During alternation this glow shows in the first half of each
            // 1.8 s cycle and the glow at 206 in the second half, so the two swap every 900 ms.
            if (upper && !alternate || alternationActive && !alternationSecondHalf) {
                // The clip at 30% of the canvas height cuts off the top of this glow, leaving it
                // shorter than the lower glow, which is not clipped.
                val clipY = bh * 0.30f
                clipRect(top = clipY) {
                    drawRect(
                        brush = Brush.radialGradient(
                            colorStops = *arrayOf(
                                0.00f to Color(0x47FFF8D3),
                                0.32f to Color(0x21FFF4C7),
                                0.60f to Color(0x0AFFEFB8),
                                0.84f to Color.Transparent,
                            ),
                            center = Offset(bw * 0.5f, bh),
                            radius = bw * 0.62f,
                        ),
                        blendMode = BlendMode.Screen,
                    )
                }
            }
            // The lower glow fills the whole canvas. Its radius follows the canvas height, not the
            // width, and a vertical wash brightens the area below the top 20%.
            if (lower && !alternate || alternationActive && alternationSecondHalf) {
                drawRect(
                    brush = Brush.radialGradient(
                        colorStops = *arrayOf(
                            0.00f to Color(0x6BFFFCE2),
                            0.35f to Color(0x33FFF8D5),
                            0.66f to Color(0x12FFF1C0),
                            0.92f to Color.Transparent,
                        ),
                        center = Offset(bw * 0.5f, bh),
                        radius = bh * 1.25f,
                    ),
                    blendMode = BlendMode.Screen,
                )
                drawRect(
                    brush = Brush.verticalGradient(
                        colorStops = *arrayOf(
                            0.00f to Color.Transparent,
                            0.20f to Color.Transparent,
                            1.00f to Color(0x14FFF8D2),
                        ),
                    ),
                    blendMode = BlendMode.Screen,
                )
            }
            // The white glow does not depend on alternation, so it stacks on top of whichever
            // glows are already drawn.
            if (white) {
                drawRect(
                    brush = Brush.radialGradient(
                        colorStops = *arrayOf(
                            0.00f to Color(0x80EDF4E6),
                            0.46f to Color(0x40E1EDD7),
                            0.86f to Color.Transparent,
                        ),
                        center = Offset(bw * 0.5f, bh),
                        radius = bw * 0.72f,
                    ),
                    blendMode = BlendMode.Screen,
                )
            }
        }
        // The plate and the grip share the same offset and size, so the grip turns about its own
        // centre exactly over the plate.
        Image(
            painter = painterResource(R.drawable.light_car_knob_plate),
            contentDescription = null,
            modifier = Modifier
                .offset(w * 0.2173f, h * 0.741f)
                .size(w * 0.036f, h * 0.2051f),
            contentScale = ContentScale.FillBounds,
        )
        Image(
            painter = painterResource(R.drawable.light_car_knob_grip),
            contentDescription = null,
            modifier = Modifier
                .offset(w * 0.2173f, h * 0.741f)
                .size(w * 0.036f, h * 0.2051f)
                .graphicsLayer {
                    rotationZ = knobAngle
                    transformOrigin = TransformOrigin.Center
                },
            contentScale = ContentScale.FillBounds,
        )
        // The stick pivots on its bottom-right corner. Left and right set its rotation in the
        // picture plane, while alternation sets its tilt and scale; it drops to 0.96 alpha unless
        // lower is selected.
        Image(
            painter = painterResource(R.drawable.light_control_stick),
            contentDescription = null,
            modifier = Modifier
                .offset(w * 0.195f, h * 0.46f)
                .size(w * 0.20f, h * 0.24f)
                .graphicsLayer {
                    transformOrigin = TransformOrigin(1f, 1f)
                    rotationZ = stickTarget
                    rotationY = stickTiltY
                    scaleX = stickScale
                    scaleY = stickScale
                    alpha = if (lower) 1f else 0.96f
                },
            contentScale = ContentScale.Fit,
        )
        // A turn indicator shows when its own side or the hazard flag is selected, and it blinks
        // with the hazard clock in either case, dropping to 0.15 alpha in the off half.
        if (statusLeftActive) {
            Image(
                painter = painterResource(R.drawable.light_status_left_active),
                contentDescription = null,
                modifier = Modifier
                    .offset(w * 0.445f, h * 0.68f)
                    .size(w * 0.035f, w * 0.030f)
                    .graphicsLayer { alpha = warningBlinkAlpha },
                contentScale = ContentScale.Fit,
            )
        }
        if (statusRightActive) {
            Image(
                painter = painterResource(R.drawable.light_status_right_active),
                contentDescription = null,
                modifier = Modifier
                    .offset(w * 0.610f, h * 0.68f)
                    .size(w * 0.035f, w * 0.030f)
                    .graphicsLayer { alpha = warningBlinkAlpha },
                contentScale = ContentScale.Fit,
            )
        }
        Box(
            modifier = Modifier
                .offset(w * 0.8813f, h * 0.7077f)
                .size(w * 0.0347f, h * 0.0718f),
            contentAlignment = Alignment.Center,
        ) {
            // The red halo is drawn before the icon so it sits behind it. Its radius is 0.9 of the
            // box's larger side and the canvas does not clip, so the halo spreads past the small
            // box.
            if (side && hazardBlinkOn) {
                Canvas(Modifier.fillMaxSize()) {
                    drawCircle(color = Color(0x99FF2A2A), radius = size.maxDimension * 0.9f)
                }
            }
            Image(
                painter = painterResource(R.drawable.light_warning_static),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = warningDimAlpha },
                contentScale = ContentScale.FillBounds,
            )
        }
        // A fixed caption in the bottom-end corner; its padding scales with the box, so it keeps
        // its place at any width.
        Text(
            text = "百分考场",
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = w * 0.035f, bottom = h * 0.025f),
            style = TextStyle(
                color = Color(0xC7E6EEF6),
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.2.sp,
                shadow = Shadow(Color(0x8C000000), Offset(0f, 1.5f), blurRadius = 3f),
            ),
        )
    }
}

/**
 * Lays groups out five per row in input order and reports taps through onSelect; only the group
 * whose id equals currentGroupId is highlighted.
 */
@Composable
fun LightGroupPicker(
    groups: List<LightGroup>,
    currentGroupId: String,
    palette: LightGroupPalette,
    modifier: Modifier = Modifier,
    onSelect: (LightGroup) -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        groups.chunked(5).forEach { rowGroups ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowGroups.forEach { group ->
                    val active = group.id == currentGroupId
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { onSelect(group) }
                            .padding(vertical = 2.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Random groups show a fixed image. Other groups show a round badge with
                        // their number, which is empty when the number is null.
                        if (group.isRandom) {
                            Image(
                                painter = painterResource(R.drawable.light_group_random),
                                contentDescription = group.label,
                                modifier = Modifier.size(44.dp),
                                contentScale = ContentScale.Fit,
                            )
                        } else {
                            Box(
                                modifier = Modifier
                                    .size(44.dp)
                                    .clip(CircleShape)
                                    .background(if (active) palette.badgeActive else palette.badgeBg),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = group.no?.toString().orEmpty(),
                                    color = palette.badgeText,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(7.dp))
                        Text(
                            text = group.label,
                            color = when {
                                // An active random group uses a fixed green label instead of the
                                // palette's active colour.
                                active && group.isRandom -> Color(0xFF0FA877)
                                active -> palette.badgeActive
                                else -> palette.subLabel
                            },
                            fontSize = 11.5.sp,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
                // Pads a short last row with weighted spacers so its cells keep the same width as
                // full rows; for 7 groups the second row holds 2 cells and 3 spacers.
                repeat((5 - rowGroups.size).coerceAtLeast(0)) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Builds one card per entry in LIGHT_BUTTONS, four per row. A short last row is not padded, so its
 * cards share the full width and come out wider.
 */
@Composable
fun LightSwitchPanel(
    selectedValues: List<Int>,
    hazardOn: Boolean,
    palette: LightGroupPalette,
    modifier: Modifier = Modifier,
    onToggle: (Int) -> Unit,
    onAlternationPress: () -> Unit,
    onAlternationRelease: () -> Unit,
) {
    val hazardTransition = rememberInfiniteTransition(label = "hazardPanelPulse")
    // The panel runs its own 700 ms blink clock, separate from the dashboard's 900 ms one; the
    // pulse is on for the first 350 ms of each cycle.
    val hazardBlink by hazardTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(700, easing = LinearEasing), RepeatMode.Restart),
        label = "hazardBlink",
    )
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LightGroupEngine.LIGHT_BUTTONS.chunked(4).forEach { rowButtons ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowButtons.forEach { button ->
                    val selectionIndex = selectedValues.indexOf(button.value)
                    val selected = selectionIndex >= 0
                    val alternationSlot = selected && selectionIndex % 2 == 1
                    val hazardPulseOn = hazardBlink < 0.5f
                    LightSwitchCard(
                        spec = button,
                        selected = selected,
                        alternationSlot = alternationSlot,
                        hazardOn = hazardOn,
                        palette = palette,
                        hazardPulseOn = hazardPulseOn,
                        modifier = Modifier.weight(1f),
                        onClick = { onToggle(button.value) },
                        onPress = onAlternationPress,
                        onRelease = onAlternationRelease,
                    )
                }
            }
        }
    }
}

/**
 * Chooses its colours and icon from the state it is given. Taps go out as a click, or as separate
 * press and release calls for the alternation button.
 */
@Composable
private fun LightSwitchCard(
    spec: LightButtonSpec,
    selected: Boolean,
    alternationSlot: Boolean,
    hazardOn: Boolean,
    palette: LightGroupPalette,
    hazardPulseOn: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onPress: () -> Unit,
    onRelease: () -> Unit,
) {
    // alternationSlot is checked first and can only be true when the card is selected, so it
    // overrides the selected colours for background, border and label alike.
    val bg = when {
        alternationSlot -> palette.altBg
        selected -> palette.selBg
        else -> palette.cardBg
    }
    val border = when {
        alternationSlot -> palette.altBorder
        selected -> palette.selBorder
        else -> palette.cardBorder
    }
    val labelColor = when {
        alternationSlot -> palette.altText
        selected -> palette.selText
        else -> palette.label
    }
    val isAltButton = spec.value == LightGroupEngine.LIGHT_ALTERNATION
    // pointerInput(Unit) keeps one gesture coroutine for the card's whole life. Reading these
    // updated-state holders lets that coroutine see the current hazard flag and callbacks instead
    // of the ones from the first composition.
    val currentDisabled by rememberUpdatedState(hazardOn)
    val currentOnPress by rememberUpdatedState(onPress)
    val currentOnRelease by rememberUpdatedState(onRelease)

    // The alternation button reports press and release separately instead of a click.
    val interactionModifier = if (isAltButton) {
        Modifier.pointerInput(Unit) {
            awaitEachGesture {
                // requireUnconsumed = false lets a press start even if another handler has already
                // consumed the down event.
                awaitFirstDown(requireUnconsumed = false)
                // While hazard is on, the press is dropped and no release is reported;
                // awaitEachGesture then waits for the next gesture.
                if (!currentDisabled) {
                    currentOnPress()
                    // Release is reported whether the gesture ends with an up or is cancelled, so
                    // every reported press gets exactly one matching release.
                    waitForUpOrCancellation()
                    currentOnRelease()
                }
            }
        }
    } else {
        // Only non-alternation buttons get onClick, so onToggle is never called for value 5 from
        // this card. While hazard is on only the hazard switch itself stays enabled.
        Modifier.clickable(enabled = !hazardOn || spec.key == "hazard", onClick = onClick)
    }

    Column(
        modifier = modifier
            .heightIn(min = 96.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(8.dp))
            .then(interactionModifier)
            .graphicsLayer { alpha = if (hazardOn) 0.60f else 1f }
            .padding(horizontal = 3.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.Center) {
            val isHazard = spec.key == "hazard"
            // A selected hazard card alternates each 350 ms between a red halo behind a
            // full-opacity icon and no halo with the icon at 0.55 alpha.
            if (isHazard && selected && hazardPulseOn) {
                Canvas(modifier = Modifier.size(44.dp)) {
                    drawCircle(color = Color(0x4DFF2B2B))
                }
            }
            Image(
                painter = painterResource(spec.drawableRes()),
                contentDescription = spec.name,
                modifier = Modifier
                    .size(40.dp)
                    .graphicsLayer {
                        val hidden = isHazard && selected && !hazardPulseOn
                        alpha = if (hidden) 0.55f else 1f
                    },
                contentScale = ContentScale.Fit,
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = spec.label,
            color = labelColor,
            fontSize = 11.5.sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * Maps a button key to its icon; any key not listed falls back to the near icon.
 */
private fun LightButtonSpec.drawableRes(): Int = when (key) {
    "near" -> R.drawable.light_group_near
    "far" -> R.drawable.light_group_far
    "beam" -> R.drawable.light_group_beam
    "left" -> R.drawable.light_group_left
    "right" -> R.drawable.light_group_right
    "fog" -> R.drawable.light_group_fog
    "sk" -> R.drawable.light_group_sk
    "hazard" -> R.drawable.light_warning_static
    else -> R.drawable.light_group_near
}
