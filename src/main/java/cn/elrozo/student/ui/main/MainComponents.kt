/*
 * Provides Compose pieces for a main screen: a labeled image menu item, a dark card backdrop
 * painted with gradients and rings, a one-letter badge, a top-bar icon that can play an animated
 * image, and a full-screen promo popup with a close control. None of them holds app data; every
 * click goes out through a callback, and the caller decides what follows, including removing the
 * popup from composition. The only remembered state is the interaction sources and the decoded
 * animated drawable. That drawable's playback is started and stopped both around composition and
 * around the hosting view's window attachment.
 */
package cn.elrozo.student.ui.main

import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.view.View
import android.widget.ImageView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import cn.elrozo.student.R

/**
 * Lays out an icon over one centered label, and the whole column is one click target. The label
 * doubles as the icon's content description, so accessibility services read the same text that is
 * shown. Long labels are cut to a single line with an ellipsis, so items in a row keep the same
 * height.
 */
@Composable
fun ImageMenuItem(
    imageId: Int,
    label: String,
    modifier: Modifier = Modifier,
    iconSize: Int = 42,
    onClick: () -> Unit
) {
    Column(
        modifier = modifier.clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // iconSize is a plain Int turned into dp here, so the default of 42 gives a 42dp square
        // icon.
        Image(
            painter = painterResource(id = imageId),
            contentDescription = label,
            modifier = Modifier.size(iconSize.dp)
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = label,
            fontSize = 11.5.sp,
            color = Color(0xFF09264B),
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Paints only a decorative backdrop. The caller's modifier sets its size, and any content goes on
 * top of it in the caller's own layout.
 */
@Composable
fun VipCardBackdrop(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 20.dp
) {
    val shape = RoundedCornerShape(cornerRadius)
    // The clip comes before the background and the border, and all three use one shape. Because of
    // that, the fill, the edge and everything the Canvas below draws are cut to the same rounded
    // corners.
    Box(
        modifier = modifier
            .clip(shape)
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color(0xFF2D231A),
                        Color(0xFF1F1812),
                        Color(0xFF15110E)
                    )
                )
            )
            .border(
                width = 0.9.dp,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color(0x7AF3CB82),
                        Color(0x2EF3CB82),
                        Color(0x52EBD7B0)
                    )
                ),
                shape = shape
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Every position and radius is a fraction of the measured size, so the pattern scales with
        // the card. Circles that reach past the edges only show as the clipped parts inside the
        // card.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height

            // The gradient's center and radius match the circle's, so the glow fades to
            // transparent exactly at the circle's edge. For a 300 by 150 card, the center is (258,
            // 24) and the radius is 0.62 × 300 = 186.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0x38F3CB82),
                        Color(0x14D8A85B),
                        Color.Transparent
                    ),
                    center = Offset(w * 0.86f, h * 0.16f),
                    radius = maxOf(w, h) * 0.62f
                ),
                radius = maxOf(w, h) * 0.62f,
                center = Offset(w * 0.86f, h * 0.16f)
            )

            // A weaker second glow near the bottom-left corner. It uses the same matching of
            // gradient and circle, with a radius of half the larger side, for example 150 on a
            // 300-wide card.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0x1EC89648),
                        Color.Transparent
                    ),
                    center = Offset(w * 0.12f, h * 0.96f),
                    radius = maxOf(w, h) * 0.50f
                ),
                radius = maxOf(w, h) * 0.50f,
                center = Offset(w * 0.12f, h * 0.96f)
            )

            // This outline ring and the next one share a center near the top-right corner. Their
            // radii are based on height only, so on a 150-high card they are about 138 and 183,
            // and only arcs of them cross the card.
            drawCircle(
                color = Color(0x14F3CB82),
                radius = h * 0.92f,
                center = Offset(w * 0.94f, h * 0.08f),
                style = Stroke(width = 1.dp.toPx())
            )

            drawCircle(
                color = Color(0x0CF3CB82),
                radius = h * 1.22f,
                center = Offset(w * 0.94f, h * 0.08f),
                style = Stroke(width = 0.8f.dp.toPx())
            )
        }
    }
}

/**
 * Shows the first character of text in a fixed 42dp rounded tile. An empty string leaves the tile
 * blank rather than failing.
 */
@Composable
fun InitialBadge(text: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.size(42.dp),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFFFFF0E2)
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The letter is placed by a fixed 9dp top gap instead of vertical centering, so its
            // position depends on the text's line height.
            Spacer(modifier = Modifier.height(9.dp))
            Text(
                text = text.take(1),
                color = Color(0xFFFF7C00),
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Shows one tappable top-bar graphic. When animated is true and the raw resource decodes, it is
 * played through an ImageView. Otherwise the static drawable is shown.
 */
@Composable
fun MijiTopBarIcon(
    animated: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Passing indication = null with this source below means taps give no ripple or highlight.
    val leftInteractionSource = remember { MutableInteractionSource() }
    // The click area is 44dp high while the image inside is 42dp, so the image sits centered with
    // a small margin.
    Box(
        modifier = modifier
            .width(106.dp)
            .height(44.dp)
            .semantics {
                contentDescription = "2027\u6700\u65b0\u7248\u9a7e\u8003\u79d8\u7c4d"
            }
            .clickable(
                interactionSource = leftInteractionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        if (animated) {
            // Null when decoding fails, which falls back to the static icon.
            val animatedDrawable = remember(context) {
                // The decoding is remembered per context, so it runs once rather than on every
                // recomposition. Any exception from createSource or decodeDrawable becomes null.
                runCatching {
                    val source = ImageDecoder.createSource(
                        context.resources,
                        R.raw.stu_miji_top_icon_shimmer
                    )
                    ImageDecoder.decodeDrawable(source).apply {
                        if (this is AnimatedImageDrawable) {
                            // Setting this before the first start makes the animation loop forever
                            // instead of stopping after the file's own count. A decoded image that
                            // is not animated skips this step and later shows as a still image.
                            repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                        }
                    }
                }.getOrNull()
            }
            if (animatedDrawable != null) {
                // Starts playback when this branch enters composition and stops it when it leaves,
                // for example when animated turns false.
                DisposableEffect(animatedDrawable) {
                    (animatedDrawable as? AnimatedImageDrawable)?.start()
                    onDispose {
                        (animatedDrawable as? AnimatedImageDrawable)?.stop()
                    }
                }
                AndroidView(
                    factory = { ctx ->
                        ImageView(ctx).apply {
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            // The factory also starts playback straight away, so the animation
                            // does not wait for the effect or an attach event.
                            setImageDrawable(animatedDrawable)
                            (animatedDrawable as? AnimatedImageDrawable)?.start()
                            // Restarts on reattach and stops on detach, so playback follows the
                            // view's window. This covers cases where the view is detached while
                            // still composed, such as when the screen is scrolled or hidden.
                            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                                override fun onViewAttachedToWindow(v: View) {
                                    (drawable as? AnimatedImageDrawable)?.start()
                                }

                                override fun onViewDetachedFromWindow(v: View) {
                                    (drawable as? AnimatedImageDrawable)?.stop()
                                }
                            })
                        }
                    },
                    modifier = Modifier
                        .width(106.dp)
                        .height(42.dp),
                    update = { view ->
                        if (view.drawable !== animatedDrawable) {
                            // The reference check avoids resetting an already shown drawable,
                            // which would restart its frames.
                            view.setImageDrawable(animatedDrawable)
                        }
                        (animatedDrawable as? AnimatedImageDrawable)?.let { drawable ->
                            if (!drawable.isRunning) {
                                // Restarts playback if something stopped it, for example a detach,
                                // whenever the view is updated again.
                                drawable.start()
                            }
                        }
                    }
                )
            } else {
                // This is the fallback when decoding gave null. It keeps the same size and
                // description as the animated version, so the layout does not shift.
                Image(
                    painter = painterResource(id = R.drawable.stu_miji_top_icon),
                    contentDescription = "2027\u6700\u65b0\u7248\u9a7e\u8003\u79d8\u7c4d",
                    modifier = Modifier
                        .width(106.dp)
                        .height(42.dp),
                    contentScale = ContentScale.Fit
                )
            }
        } else {
            Image(
                painter = painterResource(id = R.drawable.stu_miji_top_icon),
                contentDescription = "2027\u6700\u65b0\u7248\u9a7e\u8003\u79d8\u7c4d",
                modifier = Modifier
                    .width(106.dp)
                    .height(42.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Full-screen overlay that promotes one image. Tapping the image calls onOpenMiji. The back
 * button, a tap on the dimmed area or a tap on the round close button calls onDismiss. The popup
 * never hides itself, so the caller must stop composing it.
 */
@Composable
fun MijiPromoPopup(
    onOpenMiji: () -> Unit,
    onDismiss: () -> Unit
) {
    // Catches back presses only while the popup is composed, so back closes the popup instead of
    // leaving the screen.
    BackHandler(onBack = onDismiss)
    val backgroundInteractionSource = remember { MutableInteractionSource() }

    // zIndex(30f) draws the overlay above siblings in the same parent. The padding for the system
    // bars is applied after the background, so the dim layer covers the area behind the bars while
    // the content stays inside them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(30f)
            .background(Color(0x8A000000))
            .clickable(
                interactionSource = backgroundInteractionSource,
                indication = null,
                onClick = onDismiss
            )
            .systemBarsPadding()
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The width is 84% of the space available, capped at 336dp, and the height is width /
            // 0.75. On a 400dp-wide screen the space is 360dp, so the card is about 302dp wide and
            // 403dp high. The card's own clickable takes taps on it, so they do not reach the
            // dismiss handler below.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.84f)
                    .widthIn(max = 336.dp)
                    .aspectRatio(0.75f)
                    .clip(RoundedCornerShape(22.dp))
                    .clickable(onClick = onOpenMiji),
                contentAlignment = Alignment.TopStart
            ) {
                // Crop fills the fixed 3:4 frame and trims any part of the image that does not fit
                // that ratio.
                Image(
                    painter = painterResource(id = R.drawable.stu_miji_popup_vertical),
                    contentDescription = "2027\u6700\u65b0\u7248\u9a7e\u8003\u79d8\u7c4d",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            // Taps on this gap between the card and the close button fall through to the dim layer
            // and dismiss the popup.
            Spacer(modifier = Modifier.height(14.dp))
            val closeInteractionSource = remember { MutableInteractionSource() }
            // The tap area is 48dp, larger than the 40dp visible circle, and its description is
            // set here because the drawn cross has no text.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .semantics(mergeDescendants = false) {
                        contentDescription = "关闭"
                    }
                    .clickable(
                        interactionSource = closeInteractionSource,
                        indication = null,
                        onClick = onDismiss
                    ),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Color(0x47FFFFFF))
                        .border(
                            width = 1.dp,
                            color = Color(0x71FFFFFF),
                            shape = CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Draws the cross as two diagonals inset 12% from each side of a 12dp square.
                    // Round caps keep the line ends soft.
                    Canvas(modifier = Modifier.size(12.dp)) {
                        // The stroke width is converted from dp to pixels, so it looks the same on
                        // any screen density.
                        val strokeWidth = 1.8.dp.toPx()
                        drawLine(
                            color = Color.White,
                            start = Offset(size.width * 0.12f, size.height * 0.12f),
                            end = Offset(size.width * 0.88f, size.height * 0.88f),
                            strokeWidth = strokeWidth,
                            cap = StrokeCap.Round
                        )
                        drawLine(
                            color = Color.White,
                            start = Offset(size.width * 0.88f, size.height * 0.12f),
                            end = Offset(size.width * 0.12f, size.height * 0.88f),
                            strokeWidth = strokeWidth,
                            cap = StrokeCap.Round
                        )
                    }
                }
            }
        }
    }
}
