package cn.elrozo.student.ui.light

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.student.data.light.LightRepository

private val VirtualRedButtonBg = Color(0xFFC61010)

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
 * Keys run from 0 to 6. Every URL shares the joined base path.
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
 * Keys 0 and 6 have no entry, so looking them up returns null.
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
    while (current is ContextWrapper) {
        // An Activity is itself a ContextWrapper, so it must be tested before unwrapping. The loop
        // stops with null once a base context is not a wrapper.
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Reads the state at call time. While questions are still loading, the call does nothing and is
 * not retried later.
 */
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
