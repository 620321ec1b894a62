/*
 * Draws a top navigation bar in Compose: a full-width column whose color reaches under the status
 * bar, holding a box at least 52dp tall and an optional hairline divider. Inside the box, pieces
 * are stacked by alignment rather than laid out in a row: center title or custom content, a back
 * button with optional leading content at the start, and end items that all align to the same end
 * position. Several parameters are alternates for one slot, resolved with the elvis operator, so
 * the first non-null one wins.
 */
package cn.elrozo.student.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only background is read when painting, and it defaults to backgroundColor, so an explicit
 * background overrides backgroundColor. backTextColor colors both the chevron and the back text.
 */
@Composable
fun UniNavigationBar(
    onBack: () -> Unit,
    title: String = "",
    backText: String? = null,
    backTextColor: Color = Color(0xFF303133),
    centerContent: (@Composable () -> Unit)? = null,
    rightText: String? = null,
    onRightClick: (() -> Unit)? = null,
    rightContent: (@Composable () -> Unit)? = null,
    backgroundColor: Color = Color.White,
    showDivider: Boolean = true,
    titleColor: Color = Color(0xFF111111),
    onTitleClick: (() -> Unit)? = null,
    titleContent: (@Composable () -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    actionText: String? = null,
    onActionClick: (() -> Unit)? = null,
    trailingSecondaryLabel: String? = null,
    onTrailingSecondary: (() -> Unit)? = null,
    background: Color = backgroundColor
) {
    // Background comes before statusBarsPadding in the chain, so the color fills the status bar
    // inset while the content is pushed below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .statusBarsPadding()
    ) {
        // Children here are placed independently by align and can overlap; the 52dp minimum leaves
        // room for the 48dp touch targets at each side.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
        ) {
            // Custom center content (centerContent, else titleContent) takes precedence over the
            // title. A blank title with no center content leaves the middle empty.
            val center = centerContent ?: titleContent
            if (center != null) {
                Box(modifier = Modifier.align(Alignment.Center)) {
                    center()
                }
            } else if (title.isNotBlank()) {
                // The 76dp side padding keeps a long title clear of the back button and end items,
                // and it ellipsizes on one line instead. clickable comes after padding, so only
                // the text's own area responds to onTitleClick.
                Text(
                    text = title,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 76.dp)
                        .then(if (onTitleClick != null) Modifier.clickable(onClick = onTitleClick) else Modifier),
                    color = titleColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            // Declared after the center content, so the back button draws above it and gets
            // touches first where they overlap. The leading content, if any, follows it.
            Row(
                modifier = Modifier.align(Alignment.CenterStart),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // clickable precedes padding, so the padded margins are part of the touch target;
                // the minimum width and fixed 48dp height keep it at least 48 by 48dp even with no
                // back text.
                Row(
                    modifier = Modifier
                        .defaultMinSize(minWidth = 48.dp)
                        .height(48.dp)
                        .clickable(onClick = onBack)
                        .padding(start = 10.dp, end = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Two strokes meet at 34% width and half height to form a left-pointing
                    // chevron: on the 22dp canvas, (14.52, 4.4) to (7.48, 11) to (14.52, 17.6) in
                    // dp.
                    Canvas(modifier = Modifier.size(22.dp)) {
                        drawLine(
                            color = backTextColor,
                            start = Offset(size.width * 0.66f, size.height * 0.20f),
                            end = Offset(size.width * 0.34f, size.height * 0.50f),
                            strokeWidth = 1.8.dp.toPx(),
                            cap = StrokeCap.Round
                        )
                        drawLine(
                            color = backTextColor,
                            start = Offset(size.width * 0.34f, size.height * 0.50f),
                            end = Offset(size.width * 0.66f, size.height * 0.80f),
                            strokeWidth = 1.8.dp.toPx(),
                            cap = StrokeCap.Round
                        )
                    }
                    // Only a null backText hides the label; an empty string still adds a Text to
                    // the row.
                    if (backText != null) {
                        Text(
                            text = backText,
                            color = backTextColor,
                            fontSize = 15.sp
                        )
                    }
                }
                // Leading content sits outside the clickable back Row, so taps on it do not call
                // onBack.
                leading?.invoke()
            }

            // Right text shows only when it is non-blank and a click handler is given. actionText and
            // onActionClick fill the same place when rightText or onRightClick is not given.
            val endText = rightText ?: actionText
            // Text and handler fall back separately, so rightText can pair with onActionClick. A
            // non-null but blank rightText still wins: rightText = "" with actionText = "Save"
            // gives endText "", and nothing shows.
            val onEndClick = onRightClick ?: onActionClick
            if (!endText.isNullOrBlank() && onEndClick != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .height(48.dp)
                        .clickable(onClick = onEndClick)
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = endText,
                        color = Color(0xFF2563EB),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // The secondary trailing label, e.g. a city picker, shows under the same rule as the
            // right text and shares the end position with it.
            if (!trailingSecondaryLabel.isNullOrBlank() && onTrailingSecondary != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .height(48.dp)
                        .clickable(onClick = onTrailingSecondary)
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = trailingSecondaryLabel,
                        color = Color(0xFF303133),
                        fontSize = 15.sp,
                        maxLines = 1
                    )
                }
            }

            // rightContent needs no click handler. It is declared last, so at the shared end
            // position it draws above any end text, inset 10dp from the edge.
            if (rightContent != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 10.dp)
                ) {
                    rightContent()
                }
            }
        }

        // The divider sits below the Box in the Column, so it adds 0.5dp to the bar's height
        // instead of overlaying content.
        if (showDivider) {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = Color(0xFFEEEEEE)
            )
        }
    }
}
