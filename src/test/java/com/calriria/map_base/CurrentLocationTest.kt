/*
 * Robolectric tests of getCurrentLocation on map_base, sent through MainActivity's engine to a
 * LocationClient that reads Android's LocationManager and Geocoder. Each test injects a fix and an
 * address, or none, and then runs the main looper, so the client's posted delivery reaches the
 * waiting results. Setup clears CurrentLocation's cached client by reflection, grants fine
 * location and sends onReadyInit on the notify channel before any location request.
 */
package com.calriria.map_base

import android.Manifest
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock

import com.baidu.location.LocationClient
import com.daldenia.transport.driver.MainActivity
import com.daldenia.transport.driver.call

import java.time.Duration
import java.util.Date
import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CurrentLocationTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        // CurrentLocation lives for the whole process: drop the client that an earlier test's app made.
        field(CurrentLocation, "locationClient").set(CurrentLocation, null)
        // Granted before the activity and its plugins are built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.call("com.daye.funcwl/notify", "onReadyInit")
    }

    /**
     * Only fields declared on the owner's own class are found, not inherited ones.
     */
    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

    /**
     * A null field fails the cast, so a client must already exist when this is called.
     */
    private fun client() = field(CurrentLocation, "locationClient").get(CurrentLocation) as LocationClient

    /** Gives Android's LocationManager a fix, and the Geocoder that the client asks its address. */
    private fun knownLocation() {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.23
            longitude = 121.47
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The client reads the GPS provider's last known location first, so this simulated
        // location is what it returns.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        val address = Address(Locale.CHINA).apply {
            setAddressLine(0, "上海市黄浦区人民大道200号")
            adminArea = "上海市"
            locality = "上海市"
            subLocality = "黄浦区"
            featureName = "人民广场"
        }
        // The geocoder is the client's private field, so this needs an existing client; the
        // address lookup then returns this one address.
        shadowOf(field(client(), "geocoder").get(client()) as Geocoder).setFromLocation(listOf(address))
    }

    private fun getCurrentLocation() = activity.call("map_base", "getCurrentLocation")

    @Test
    fun oneFixAnswersEveryWaitingCall() {
        // Both requests are made before any location exists; they can only be answered once the
        // looper runs.
        val first = getCurrentLocation()
        val second = getCurrentLocation()
        knownLocation()
        shadowOf(Looper.getMainLooper()).idle()
        // The keys follow BDLocation.toMap: province comes from adminArea, city from locality,
        // district from subLocality and locationDescribe from featureName.
        val expected = mapOf(
            "latitude" to 31.23, "longitude" to 121.47, "address" to "上海市黄浦区人民大道200号",
            "province" to "上海市", "city" to "上海市", "district" to "黄浦区", "locationDescribe" to "人民广场",
        )
        assertEquals(listOf(expected), first)
        assertEquals(listOf(expected), second)
    }

    @Test
    fun noKnownLocationFailsEveryWaitingCall() {
        val first = getCurrentLocation()
        val second = getCurrentLocation()
        // No location was simulated, so the lookup yields null and both calls expect error code
        // -1.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("error:-1"), first)
        assertEquals(listOf("error:-1"), second)
    }

    @Test
    fun clientStopsAfterAFixUnlessAskedAgain() {
        getCurrentLocation()
        knownLocation()
        val looper = shadowOf(Looper.getMainLooper())
        // 15 s after the fix: the request came within the last 12 s, so the client keeps running.
        looper.idleFor(Duration.ofSeconds(15))
        assertEquals(true, client().isStarted)
        getCurrentLocation()
        looper.idle()
        // The last request is read off the wall clock, which Robolectric's looper does not move.
        field(CurrentLocation, "latestInvokeTime").set(CurrentLocation, Date(System.currentTimeMillis() - 13_000))
        // The recorded request is now more than 12 s old, so during these 15 s the client is
        // expected to stop.
        looper.idleFor(Duration.ofSeconds(15))
        assertEquals(false, client().isStarted)
    }
}
