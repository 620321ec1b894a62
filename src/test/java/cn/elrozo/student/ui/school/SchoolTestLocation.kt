/*
 * Prepares Robolectric so that app code asking for location gets a network fix. It grants the
 * permissions, enables location and the network provider, then stores the fix as the last known
 * location and also delivers it as a live update.
 */
package cn.elrozo.student.ui.school

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Grants the location permission and gives the shadow LocationManager a network fix at this point. */
fun giveLocationFix(latitude: Double, longitude: Double) {
    val app = RuntimeEnvironment.getApplication()
    // Both fine and coarse location are granted, so a check for either permission passes.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    shadowOf(manager).setLocationEnabled(true)
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    val fix = Location(LocationManager.NETWORK_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 20f
        // The timestamps are set to now, so code that judges a fix by its age sees it as current.
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix)
    // setLastKnownLocation serves getLastKnownLocation reads, while simulateLocation delivers the
    // same fix to listeners registered with the shadow manager.
    shadowOf(manager).simulateLocation(fix)
}
