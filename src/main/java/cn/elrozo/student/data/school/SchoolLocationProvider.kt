package cn.elrozo.student.data.school

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * The device position from the platform LocationManager (network, then GPS), and its address
 * from Geocoder. The permission itself is asked for by the UI; without it there is no fix.
 */
class SchoolLocationProvider(context: Context) {
    private val appContext = context.applicationContext
    private val locationManager =
        appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Either fine or coarse location is enough.
     */
    fun hasPermission(): Boolean = LOCATION_PERMISSIONS.any {
        ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * A fresh fix from the first enabled provider that gives one in time, else the newest last
     * known fix of any enabled provider.
     */
    @SuppressLint("MissingPermission")
    suspend fun currentLocation(): SchoolLocationResult {
        if (!hasPermission()) return SchoolLocationResult.Unavailable
        val providers = PROVIDERS.filter { locationManager.isProviderEnabled(it) }
        if (!LocationManagerCompat.isLocationEnabled(locationManager) || providers.isEmpty()) {
            return SchoolLocationResult.ServiceDisabled
        }
        val location = providers.firstNotNullOfOrNull { currentFix(it) }
            ?: providers.mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            ?: return SchoolLocationResult.Unavailable
        return SchoolLocationResult.Success(GeoPoint(latitude = location.latitude, longitude = location.longitude))
    }

    /**
     * The first address line Geocoder finds for the point; null when there is no geocoder, no
     * result or the lookup fails.
     */
    suspend fun address(point: GeoPoint): String? = withContext(Dispatchers.IO) {
        if (!Geocoder.isPresent()) return@withContext null
        @Suppress("DEPRECATION")
        runCatching { Geocoder(appContext).getFromLocation(point.latitude, point.longitude, 1) }
            .getOrNull()
            ?.firstOrNull()
            ?.getAddressLine(0)
            ?.takeIf { it.isNotBlank() }
    }

    @SuppressLint("MissingPermission")
    private suspend fun currentFix(provider: String): Location? = withTimeoutOrNull(FIX_TIMEOUT_MS) {
        suspendCancellableCoroutine { continuation ->
            val signal = CancellationSignal()
            continuation.invokeOnCancellation { signal.cancel() }
            LocationManagerCompat.getCurrentLocation(
                locationManager,
                provider,
                signal,
                ContextCompat.getMainExecutor(appContext),
            ) { location -> continuation.resume(location) }
        }
    }

    private companion object {
        const val FIX_TIMEOUT_MS = 10_000L
        val PROVIDERS = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
        val LOCATION_PERMISSIONS = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
    }
}
