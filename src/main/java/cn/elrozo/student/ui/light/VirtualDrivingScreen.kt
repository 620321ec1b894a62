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
    // The key includes the field and direction, so each pair gets its own view model and reopening
    // the same pair reuses it.
    val sessionKey = "light-virtual-$fieldId-$forwardStart"
    val model: VirtualDrivingViewModel = viewModel(
        key = sessionKey,
        factory = VirtualDrivingViewModel.factory(repository, fieldId, forwardStart),
    )
    val state by model.state.collectAsState()
    val context = LocalContext.current
    val activity = remember(context) { context.findActivity() }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Force landscape while the screen is shown and restore the previous orientation afterwards.
    DisposableEffect(activity) {
        // Captured before forcing landscape so onDispose can restore it; with no activity,
        // unspecified is used.
        val previous = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        onDispose { activity?.requestedOrientation = previous }
    }
    val audioPlayer = remember(context) { LightAudioPlayer(context) }
    DisposableEffect(audioPlayer, lifecycleOwner) {
        model.attachAudioPlayer(audioPlayer)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) model.onHostPause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer first stops onHostPause after detach; detaching before release
        // keeps the model from holding a released player.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            model.detachAudioPlayer()
            audioPlayer.release()
        }
    }
    LaunchedEffect(state.accessDenied) {
        if (state.accessDenied) {
            // Switches to portrait before handing off to the purchase flow; onDispose later
            // restores the saved orientation.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            onRequirePurchase()
        }
    }
    // Remembered per base URL so the preload effect reruns only when the base changes.
    val bgUrls = remember(cdnBaseUrl) { buildBgUrls(cdnBaseUrl) }
    val tipUrls = remember(cdnBaseUrl) { buildTipUrls(cdnBaseUrl) }
    // Preload all background and tip images.
    LaunchedEffect(bgUrls, tipUrls) {
        val imageLoader = Coil.imageLoader(context)
        (bgUrls.values + tipUrls.values).forEach { url ->
            imageLoader.enqueue(ImageRequest.Builder(context).data(url).build())
        }
    }
    // Shared by system back and the content's own exit, so both leave in portrait.
    val exit: () -> Unit = {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        onBack()
    }
    BackHandler(onBack = exit)
    if (state.isCheckingAccess) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Color.White)
        }
        return
    }
    // A denied check renders nothing; the effect above handles navigation.
    if (state.accessDenied) return
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        VirtualDrivingContent(bgUrls, model, tipUrls, state, exit)
    }
}
