/*
 * Plays one audio URL at a time through a lazily built ExoPlayer and reports either the end or a
 * failure of each play request. Player listener events carry no token, so they are credited to
 * whatever activeToken holds when they run. The dispatch helpers then drop any event whose token
 * is stale, already reported or arrives after release. Every public call goes through runOnMain,
 * so the shared fields are read and written only on the main thread.
 */
package cn.elrozo.student.ui.light

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import cn.elrozo.student.ui.media.VideoCacheStore

/**
 * 轻壳单音源播放器。
 *
 * - play(url, token, onEnded, onError)；token 用于过滤异步回调，防止停止/重播后的旧 callback 误触发。
 * - stop()/release() 会顶替当前 token，旧 onEnded/onError 不再派发。
 * - data source 使用 VideoCacheStore 工厂。
 */
class LightAudioPlayer(context: Context) {

    private var exoPlayer: ExoPlayer? = null
    private val appContext: Context = context.applicationContext

    private val mainHandler = Handler(Looper.getMainLooper())

    /** 当前有效 token。 */
    private var activeToken: Int = 0

    /** 已派发 callback 的 token；防同一 token 双触发。 */
    private var dispatchedToken: Int = -1

    private var onEndedCallback: ((Int) -> Unit)? = null
    private var onErrorCallback: ((Int) -> Unit)? = null
    /**
     * Once true, play returns early and both dispatch helpers do nothing; no code sets it back.
     */
    private var released = false

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                dispatchEnded(activeToken)
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            dispatchError(activeToken)
        }
    }

    fun play(
        url: String,
        token: Int,
        referer: String? = null,
        onEnded: (Int) -> Unit,
        onError: (Int) -> Unit,
    ) {
        runOnMain {
            if (released) return@runOnMain
            activeToken = token
            // Resetting to -1 lets a reused token fire again: after play(5) ends, dispatchedToken
            // is 5, and a second play(5) must clear it before its own end can be reported.
            dispatchedToken = -1
            onEndedCallback = onEnded
            onErrorCallback = onError
            if (url.isBlank()) {
                // 空 url 直接当作错误。
                exoPlayer?.stop()
                dispatchError(token)
                return@runOnMain
            }
            try {
                val player = ensurePlayer()
                val dsFactory: DataSource.Factory = VideoCacheStore.dataSourceFactory(
                    appContext,
                    referer,
                )
                val source: MediaSource = DefaultMediaSourceFactory(dsFactory)
                    .createMediaSource(MediaItem.fromUri(url))
                // The old item is stopped and cleared before the new source is set, and prepare
                // comes last so playback starts on the new item.
                player.stop()
                player.clearMediaItems()
                player.setMediaSource(source)
                player.playWhenReady = true
                player.prepare()
            } catch (e: Exception) {
                dispatchError(token)
            }
        }
    }

    fun stop() {
        runOnMain {
            // Moving the token on makes pending events fail the check: activeToken 3 becomes 4 and
            // dispatchedToken 4, so a late ENDED is dropped.
            activeToken = ++activeToken
            dispatchedToken = activeToken
            onEndedCallback = null
            onErrorCallback = null
            exoPlayer?.let { player ->
                runCatching {
                    player.stop()
                    player.clearMediaItems()
                }
            }
        }
    }

    fun release() {
        runOnMain {
            released = true
            activeToken = ++activeToken
            dispatchedToken = activeToken
            onEndedCallback = null
            onErrorCallback = null
            // With no player built yet there is nothing to tear down; the flags and token are
            // already updated.
            val player = exoPlayer ?: return@runOnMain
            exoPlayer = null
            runCatching {
                player.removeListener(listener)
                player.stop()
                player.release()
            }
        }
    }

    /**
     * The player is built on first use and reused until release. Speech content type with
     * handleAudioFocus true lets ExoPlayer manage audio focus.
     */
    private fun ensurePlayer(): ExoPlayer {
        exoPlayer?.let { return it }
        val attrs = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()
        val player = ExoPlayer.Builder(appContext)
            .setAudioAttributes(attrs, /* handleAudioFocus = */ true)
            .build()
        player.addListener(listener)
        exoPlayer = player
        return player
    }

    private fun dispatchEnded(token: Int) {
        if (released) return
        if (activeToken != token) return
        // Stops one token from getting both an end and an error, or a repeated end.
        if (dispatchedToken == token) return
        dispatchedToken = token
        val cb = onEndedCallback
        // Both callbacks are cleared before invoking. A callback that calls play again on the main
        // thread installs fresh callbacks that are not wiped afterwards.
        onEndedCallback = null
        onErrorCallback = null
        cb?.invoke(token)
    }

    private fun dispatchError(token: Int) {
        if (released) return
        if (activeToken != token) return
        if (dispatchedToken == token) return
        dispatchedToken = token
        val cb = onErrorCallback
        onEndedCallback = null
        onErrorCallback = null
        cb?.invoke(token)
    }

    /**
     * Runs inline on the main thread. Otherwise it posts to the main looper, so the caller returns
     * before the block runs.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }
}
