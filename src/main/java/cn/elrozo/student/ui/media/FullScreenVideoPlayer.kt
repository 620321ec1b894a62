/*
 * Plays one video full-screen with ExoPlayer and draws its controls from Compose state that a
 * player listener keeps current. The URL is checked first. The player and every state holder are
 * keyed on the resulting URL, so a new URL starts from fresh state. A DisposableEffect attaches
 * the listener, loads the media, starts playback and pauses it whenever the lifecycle pauses, and
 * the object it returns undoes this setup. A LaunchedEffect polls the position while playing, and
 * the layered Box reads all of these states to pick which overlay and controls to show.
 */
package cn.elrozo.student.ui.media

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlinx.coroutines.delay

/**
 * A full-screen player over the calling screen: it starts playing at once, shows [title] with a
 * bullet [bulletSubtitle] in [subtitleColor], play/pause and a progress bar, and at the end offers
 * [completionButtonText] (which calls [onPractice]) or a replay. Back and the close button call
 * [onClose].
 *
 * [videoUrl] goes through verifiedMediaUrl with [cdnUrls], so a relative path plays from the
 * first CDN base and a URL under none of them is not played at all.
 */
@Composable
fun FullScreenVideoPlayer(
    videoUrl: String,
    cdnUrls: List<String>,
    title: String,
    onClose: () -> Unit,
    onPractice: () -> Unit,
    bulletSubtitle: String,
    subtitleColor: Color,
    completionTitle: String,
    completionSubtitle: String,
    completionButtonText: String,
) {
    // Used both to build the player and to build the cache-backed data source for the media.
    val context = LocalContext.current
    // The lifecycle whose ON_PAUSE events pause playback. It is captured when the player effect
    // starts.
    val lifecycleOwner = LocalLifecycleOwner.current
    // A null result means the URL is outside the allowed bases, and the screen then shows only the
    // invalid-address text.
    val playableUrl = remember(videoUrl, cdnUrls) { verifiedMediaUrl(videoUrl, cdnUrls) }
    // Starts true when there is something to load. Before the listener's first report, the spinner
    // shows instead of the play button, which would otherwise appear because isPlaying and
    // isCompleted both start false.
    val isBuffering = remember(playableUrl) { mutableStateOf(playableUrl != null) }
    // Gates both the full-screen tap target and the bottom control row, so neither works before
    // the media is ready.
    val isPrepared = remember(playableUrl) { mutableStateOf(false) }
    val playbackError = remember(playableUrl) { mutableStateOf(false) }
    // Stays 0 until the listener reports a duration. The slider then uses the range 0..1 rather
    // than an empty range.
    val durationMs = remember(playableUrl) { mutableIntStateOf(0) }
    val isPlaying = remember(playableUrl) { mutableStateOf(false) }
    // Hides the centre play button, disables the tap target and raises the completion overlay.
    val isCompleted = remember(playableUrl) { mutableStateOf(false) }
    // Written by the polling loop, by the listener and by a finished slider drag.
    val currentPositionMs = remember(playableUrl) { mutableIntStateOf(0) }
    // Holds the slider position while it is dragged; the player seeks when the drag ends.
    var seekingToMs by remember(playableUrl) { mutableStateOf<Float?>(null) }
    // A new URL gets a new player; the old one is released by the effect below.
    val exoPlayer = remember(playableUrl) { ExoPlayer.Builder(context).build() }

    // Keyed on the player, so this runs once per player. Because the player is keyed on
    // playableUrl, a new URL disposes this setup and runs it again for the new player.
    DisposableEffect(exoPlayer) {
        // Receives the player together with every state holder the UI reads, so player events can
        // update all of them.
        val listener = FullScreenVideoPlayerListener(
            exoPlayer,
            isBuffering,
            isPrepared,
            playbackError,
            durationMs,
            isPlaying,
            isCompleted,
            currentPositionMs,
        )
        // Attached before the media is set and prepared, so events from the very start of loading
        // already reach the state.
        exoPlayer.addListener(listener)
        // For an invalid URL the player gets no media and stays idle. isBuffering already started
        // false in that case.
        if (playableUrl != null) {
            // Every request for the video goes through the data source factory that
            // VideoCacheStore supplies for this context.
            val source = DefaultMediaSourceFactory(VideoCacheStore.dataSourceFactory(context))
                .createMediaSource(MediaItem.fromUri(playableUrl))
            exoPlayer.setMediaSource(source)
            // Set before prepare, so playback begins on its own as soon as enough is buffered.
            exoPlayer.playWhenReady = true
            exoPlayer.prepare()
        }
        // Playback pauses when the screen goes to the background.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) exoPlayer.pause()
        }
        // The same observer is handed to the disposable so it can be removed again.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's result. Its disposal runs when the player changes or the screen
        // leaves composition, and it gets the observer, the player and the listener it must
        // detach.
        FullScreenVideoPlayerDisposable(lifecycleOwner, observer, exoPlayer, listener)
    }

    // The position is polled twice a second while playing; at the end the listener sets it to
    // the duration.
    LaunchedEffect(exoPlayer, isPlaying.value) {
        // Keyed on isPlaying.value, so each change cancels the running loop and starts a new one.
        // When the value is false, the new loop ends at once and no polling is left behind.
        while (isPlaying.value) {
            // The player reports a Long in milliseconds, and the state keeps it as an Int.
            currentPositionMs.intValue = exoPlayer.currentPosition.toInt()
            // The shown time and slider may trail the real position by up to half a second.
            delay(500L)
        }
    }

    // While this player is composed, system back goes to onClose instead of the screen underneath.
    BackHandler(onBack = onClose)

    // Shared by the full-screen tap target, the centre play button and the bottom play/pause
    // button, so all three behave the same.
    val togglePlayback: () -> Unit = {
        if (isPlaying.value) {
            exoPlayer.pause()
        } else {
            // A finished video starts again from the beginning.
            if (exoPlayer.playbackState == Player.STATE_ENDED) exoPlayer.seekTo(0L)
            exoPlayer.play()
        }
    }

    // Children are drawn in order, each above the last: surface, tap layer, status overlay,
    // completion overlay, top bar, bottom controls. The later ones therefore take taps before the
    // tap layer does.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The size is read again on each recomposition (the listener's states bring one once the
        // first frame is drawn); until it is known the video is shown as 16:9.
        val videoSize = exoPlayer.videoSize
        // Non-square pixels are corrected. For example, 1440×1080 with a pixel ratio of 4/3 gives
        // 1440 × 4/3 / 1080 ≈ 1.78, the same as 16:9.
        val ratio = if (videoSize.width > 0 && videoSize.height > 0) {
            videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
        } else {
            16f / 9f
        }
        // No surface is created for an invalid URL, so only the black background and the message
        // remain.
        if (playableUrl != null) {
            VideoSurface(exoPlayer, Modifier.align(Alignment.Center).fillMaxWidth().aspectRatio(ratio))
        }
        // Disabled while loading and after the end, so a tap then does nothing and the completion
        // buttons stay the only actions.
        Box(Modifier.fillMaxSize().clickable(enabled = isPrepared.value && !isCompleted.value, onClick = togglePlayback))

        // At most one status overlay shows, picked in this order: invalid URL, error, buffering,
        // paused. While playing, none shows.
        when {
            playableUrl == null -> Text("视频地址无效", color = Color.White, fontSize = 15.sp, modifier = Modifier.align(Alignment.Center))
            // The error branch comes before buffering, so a failure replaces the spinner even if
            // the buffering flag is still set.
            playbackError.value -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("视频加载失败", color = Color.White, fontSize = 15.sp)
                // After an error the player is idle, so prepare() loads the video again.
                TextButton(onClick = {
                    exoPlayer.prepare()
                    exoPlayer.play()
                }) { Text("重试", color = subtitleColor) }
            }
            // Shown both during the first load and during any later rebuffering.
            isBuffering.value -> CircularProgressIndicator(color = Color.White, modifier = Modifier.align(Alignment.Center))
            // Shown only when paused before the end. At the end, the completion overlay takes its
            // place.
            !isPlaying.value && !isCompleted.value -> Box(
                Modifier.align(Alignment.Center).size(60.dp).background(Color(0x66000000), CircleShape).clickable(onClick = togglePlayback),
                contentAlignment = Alignment.Center
            ) { PlayPauseIcon(playing = false, size = 36.dp) }
        }

        // Drawn after the status overlay, so it covers the paused-state play button and the video.
        if (isCompleted.value) {
            Column(
                Modifier.fillMaxSize().background(Color(0xCC000000)),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(completionTitle, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(completionSubtitle, color = Color(0xFFCBD5E1), fontSize = 14.sp)
                Spacer(Modifier.height(22.dp))
                // Uses the caller's accent colour so the button matches the subtitle dot and text.
                Button(
                    onClick = onPractice,
                    colors = ButtonDefaults.buttonColors(containerColor = subtitleColor, contentColor = Color.White)
                ) { Text(completionButtonText, fontWeight = FontWeight.Bold) }
                // Seeks to the start every time without checking the playback state, then plays
                // again.
                TextButton(onClick = {
                    exoPlayer.seekTo(0L)
                    exoPlayer.play()
                }) { Text("重新播放", color = Color.White) }
            }
        }

        // Drawn after the completion overlay, so the close button stays reachable over it.
        // statusBarsPadding keeps the row below the status bar.
        Row(
            Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // clickable comes before padding, so the tap area is the full 40dp square while the
            // icon is drawn in the inner 24dp.
            Icon(
                Icons.Filled.Close,
                contentDescription = "关闭",
                tint = Color.White,
                modifier = Modifier.size(40.dp).clickable(onClick = onClose).padding(8.dp)
            )
            Column(Modifier.padding(start = 4.dp)) {
                // Long titles are cut to one line with an ellipsis so the row keeps its height.
                Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A 6dp dot in the accent colour acts as the bullet for the subtitle.
                    Box(Modifier.size(6.dp).background(subtitleColor, CircleShape))
                    Text(bulletSubtitle, color = subtitleColor, fontSize = 12.sp, modifier = Modifier.padding(start = 6.dp))
                }
            }
        }

        // The controls appear once the video is ready.
        if (isPrepared.value) {
            // Read once per recomposition and used for both the slider range and the total-time
            // label.
            val duration = durationMs.intValue
            // While dragging, the drag value wins over the polled position. For example, a thumb
            // held at 42 000 shows "00:42" even if playback has moved on.
            val position = seekingToMs ?: currentPositionMs.intValue.toFloat()
            Row(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Color(0x66000000))
                    .navigationBarsPadding()
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(44.dp).clickable(onClick = togglePlayback), contentAlignment = Alignment.Center) {
                    PlayPauseIcon(playing = isPlaying.value)
                }
                // Follows the drag too, so the time under the thumb shows before the seek happens.
                Text(formatVideoTime(position.toInt()), color = Color.White, fontSize = 12.sp)
                // The value is clamped into the range because the position can exceed a duration
                // that is still 0. For example, position 3000 with duration 0 becomes 1 in the
                // range 0..1.
                Slider(
                    value = position.coerceIn(0f, duration.coerceAtLeast(1).toFloat()),
                    onValueChange = { seekingToMs = it },
                    onValueChangeFinished = {
                        seekingToMs?.let {
                            // The player seeks once, when the drag ends, not on every step of the
                            // drag.
                            exoPlayer.seekTo(it.toLong())
                            // Written at once because polling runs only while playing. Without
                            // this, a paused slider would jump back to the old position.
                            currentPositionMs.intValue = it.toInt()
                        }
                        seekingToMs = null
                    },
                    valueRange = 0f..duration.coerceAtLeast(1).toFloat(),
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp)
                )
                // Shows 00:00 until the listener reports a duration.
                Text(formatVideoTime(duration), color = Color.White, fontSize = 12.sp)
            }
        }
    }
}

/** Minutes and seconds, e.g. 83 500 ms is "01:23". */
private fun formatVideoTime(ms: Int): String {
    // Negative input is clamped to 0 and partial seconds are dropped. Minutes are not capped at
    // 59: 3 725 000 ms gives 3725 s, shown as "62:05".
    val totalSeconds = ms.coerceAtLeast(0) / 1000
    // Each field is padded to at least two digits, so 9 s shows as "00:09".
    return "%02d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}
