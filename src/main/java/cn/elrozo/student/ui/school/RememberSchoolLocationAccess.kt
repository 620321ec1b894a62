package cn.elrozo.student.ui.school

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.elrozo.student.data.school.GeoPoint
import cn.elrozo.student.data.school.SchoolLocationProvider
import cn.elrozo.student.data.school.SchoolLocationResult
import kotlinx.coroutines.launch

private val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

/**
 * Location for the school pages: asks for the permission, then takes one fix from the provider.
 * With the permission already granted it locates right away; message and actionLabel follow
 * LocationAccessStatus, and request() does what the action label says.
 */
@Composable
fun rememberSchoolLocationAccess(provider: SchoolLocationProvider): SchoolLocationAccess {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var point by remember(provider) { mutableStateOf<GeoPoint?>(null) }
    var status by remember(provider) {
        mutableStateOf(if (provider.hasPermission()) LocationAccessStatus.Checking else LocationAccessStatus.PermissionNeeded)
    }

    val locate: () -> Unit = {
        status = LocationAccessStatus.Checking
        scope.launch {
            when (val result = provider.currentLocation()) {
                is SchoolLocationResult.Success -> {
                    point = result.point
                    status = LocationAccessStatus.Ready
                }
                SchoolLocationResult.ServiceDisabled -> status = LocationAccessStatus.ServiceDisabled
                SchoolLocationResult.Unavailable -> status = LocationAccessStatus.Unavailable
            }
        }
    }

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.any { it } || provider.hasPermission()) {
            locate()
        } else {
            // After a refusal the system only asks again while a rationale may be shown; otherwise
            // the permission can only be turned on in the system settings.
            val activity = context.findActivity()
            val canAskAgain = activity != null && LOCATION_PERMISSIONS.any { activity.shouldShowRequestPermissionRationale(it) }
            status = if (canAskAgain) LocationAccessStatus.Denied else LocationAccessStatus.PermanentlyDenied
        }
    }

    LaunchedEffect(provider) {
        if (provider.hasPermission()) locate()
    }

    // Back from the system settings: locate again if the permission or the service was turned on.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, provider) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && provider.hasPermission() &&
                (status == LocationAccessStatus.PermanentlyDenied || status == LocationAccessStatus.ServiceDisabled)
            ) {
                locate()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val request: () -> Unit = {
        when {
            status == LocationAccessStatus.Checking -> Unit
            status == LocationAccessStatus.PermanentlyDenied && !provider.hasPermission() -> context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            !provider.hasPermission() -> launcher.launch(LOCATION_PERMISSIONS)
            status == LocationAccessStatus.ServiceDisabled -> context.startActivity(
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            else -> locate()
        }
    }

    return SchoolLocationAccess(
        point = point,
        isLoading = status == LocationAccessStatus.Checking,
        message = status.message,
        actionLabel = status.actionLabel,
        request = request,
    )
}

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
