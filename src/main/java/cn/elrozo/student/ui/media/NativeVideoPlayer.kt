package cn.elrozo.student.ui.media

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * An inline video player: tapping the video plays or pauses it, and "全屏" shows it in a
 * fullscreen dialog with the system bars hidden (in landscape for a wide video).
 *
 * [url] goes through verifiedMediaUrl with [fallbackBases], so a relative path plays from the
 * first base and a URL under none of the bases is not played at all.
 */
@Composable
fun NativeVideoPlayer(url: String, fallbackBases: List<String>, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val playableUrl = remember(url, fallbackBases) { verifiedMediaUrl(url, fallbackBases) }
    val playbackError = remember(playableUrl) { mutableStateOf(false) }
    val isPlaying = remember(playableUrl) { mutableStateOf(false) }
    val videoWidth = remember(playableUrl) { mutableIntStateOf(0) }
    val videoHeight = remember(playableUrl) { mutableIntStateOf(0) }
    var fullscreen by remember { mutableStateOf(false) }
    // A new URL gets a new player; the old one is released by the effect below.
    val exoPlayer = remember(playableUrl) { ExoPlayer.Builder(context).build() }

    DisposableEffect(exoPlayer) {
        val listener = NativeVideoPlayerListener(playbackError, isPlaying, videoWidth, videoHeight)
        exoPlayer.addListener(listener)
        if (playableUrl != null) {
            val source = DefaultMediaSourceFactory(VideoCacheStore.dataSourceFactory(context))
                .createMediaSource(MediaItem.fromUri(playableUrl))
            exoPlayer.setMediaSource(source)
            // Prepared without playing, so the first frame shows until the user taps.
            exoPlayer.prepare()
        }
        // Playback pauses when the screen goes to the background.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) exoPlayer.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        NativeVideoPlayerDisposable(lifecycleOwner, observer, exoPlayer, listener)
    }

    // The inline box stays black while the video is shown fullscreen, so only one surface is
    // attached to the player at a time.
    Box(modifier.background(Color.Black)) {
        if (!fullscreen) {
            NativeVideoContent(exoPlayer, playableUrl != null, playbackError, isPlaying, videoWidth, videoHeight, "全屏") { fullscreen = true }
        }
    }

    if (fullscreen) {
        val activity = remember(context) { context.findActivity() }
        DisposableEffect(activity) {
            val controller = activity?.window?.let { WindowCompat.getInsetsController(it, it.decorView) }
            // Landscape is forced only for a video wider than tall; the orientation is read
            // before it changes so dispose can restore it.
            val useLandscape = videoWidth.intValue > videoHeight.intValue
            val previousOrientation = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            controller?.hide(WindowInsetsCompat.Type.systemBars())
            if (activity != null && useLandscape) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            InlineFullscreenDisposable(controller, activity, useLandscape, previousOrientation)
        }
        Dialog(
            onDismissRequest = { fullscreen = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            // The dialog has its own window, so its system bars are hidden separately.
            val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
            DisposableEffect(dialogWindow) {
                val dialogController = dialogWindow?.let { WindowCompat.getInsetsController(it, it.decorView) }
                dialogController?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                dialogController?.hide(WindowInsetsCompat.Type.systemBars())
                InlineFullscreenDialogDisposable(dialogController)
            }
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                NativeVideoContent(exoPlayer, playableUrl != null, playbackError, isPlaying, videoWidth, videoHeight, "退出全屏") { fullscreen = false }
            }
        }
    }
}

@Composable
private fun BoxScope.NativeVideoContent(
    exoPlayer: ExoPlayer,
    hasUrl: Boolean,
    playbackError: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    videoWidth: MutableIntState,
    videoHeight: MutableIntState,
    fullscreenLabel: String,
    onToggleFullscreen: () -> Unit,
) {
    if (!hasUrl) {
        Text("视频地址无效", color = Color.White, fontSize = 14.sp, modifier = Modifier.align(Alignment.Center))
        return
    }
    // Until the player reports a size, the surface fills the box.
    val width = videoWidth.intValue
    val height = videoHeight.intValue
    val surfaceModifier = if (width > 0 && height > 0) Modifier.aspectRatio(width.toFloat() / height) else Modifier.fillMaxSize()
    VideoSurface(exoPlayer, surfaceModifier.align(Alignment.Center))
    Box(
        Modifier
            .matchParentSize()
            .clickable {
                when {
                    // After an error the player is idle, so prepare() loads the video again.
                    playbackError.value -> {
                        exoPlayer.prepare()
                        exoPlayer.play()
                    }
                    isPlaying.value -> exoPlayer.pause()
                    else -> {
                        // A finished video starts again from the beginning.
                        if (exoPlayer.playbackState == Player.STATE_ENDED) exoPlayer.seekTo(0L)
                        exoPlayer.play()
                    }
                }
            }
    )
    when {
        playbackError.value -> Text("视频加载失败，点击重试", color = Color.White, fontSize = 14.sp, modifier = Modifier.align(Alignment.Center))
        !isPlaying.value -> Box(
            Modifier.align(Alignment.Center).size(52.dp).background(Color(0x66000000), CircleShape),
            contentAlignment = Alignment.Center
        ) { PlayPauseIcon(playing = false, size = 32.dp) }
    }
    Text(
        fullscreenLabel,
        color = Color.White,
        fontSize = 13.sp,
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .clickable(onClick = onToggleFullscreen)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    )
}

// Unwraps ContextWrappers until the hosting Activity is found, or null if there is none.
private fun Context.findActivity(): Activity? {
    var current: Context = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
