/*
 * Checks the study progress screen on a device with location permission and a known position. The
 * test grants both location permissions, enables the network provider and feeds it a fix, while
 * the AddressGeocoder shadow answers every reverse lookup with one fixed address line, part of
 * which the screen then shows as its label. The two progress choices report false and true through
 * onSelect.
 */
package cn.elrozo.student.ui.auth

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.elrozo.student.ComponentActivityRule
import cn.elrozo.student.StubServerRule
import cn.elrozo.student.ui.theme.StudentTheme
import cn.elrozo.student.waitUntilShown
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** StudyProgressScreen with the container's SchoolLocationProvider and a located device. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StudyProgressScreenTest.AddressGeocoder::class])
class StudyProgressScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val activity = ComponentActivityRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun chooseProgressUnderTheLocationLabel() {
        val app = RuntimeEnvironment.getApplication()
        // Fine and coarse location are both granted to the application before the screen is
        // composed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // The fix is stamped with the current time.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 23.13; longitude = 113.26; time = System.currentTimeMillis()
        })
        val chosen = mutableListOf<Boolean>()
        compose.setContent {
            StudentTheme {
                StudyProgressScreen(
                    locationProvider = stub.container.schoolLocationProvider,
                    onBack = {},
                    onSelect = { chosen += it },
                )
            }
        }
        // The label shows the address line from 区 onward, between the marks written here.
        compose.waitUntilShown("\u2316 区天河路385号 ›")
        compose.onNodeWithText("未报名").performClick()
        compose.onNodeWithText("已报名").performClick()
        // Each tap reports its choice in tap order: 未报名 as false, 已报名 as true.
        assertEquals(listOf(false, true), chosen)
    }

    /** The provider makes a new Geocoder per lookup, so every Geocoder answers with one address. */
    @Implements(Geocoder::class)
    class AddressGeocoder {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.CHINA).apply { setAddressLine(0, "广东省广州市天河区天河路385号") })

        companion object {
            @JvmStatic
            @Implementation
            fun isPresent() = true
        }
    }
}
