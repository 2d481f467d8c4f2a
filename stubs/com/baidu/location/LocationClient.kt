// Stand-in for the location SDK's client, a device service: it hands on to Android's own
// LocationManager (last known fix, GPS else network) and Geocoder.
package com.baidu.location

import android.content.Context
import android.location.Geocoder
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

class LocationClient(context: Context, private val option: LocationClientOption) {
    private val context = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val geocoder = Geocoder(this.context)
    private val listeners = mutableListOf<BDAbstractLocationListener>()
    var isStarted = false
        private set

    init {
        check(agreedPrivacy) { "LocationClient.setAgreePrivacy(true) must be called first" }
    }

    fun registerLocationListener(listener: BDAbstractLocationListener) {
        listeners.add(listener)
    }

    fun start() {
        isStarted = true
        requestLocation()
    }

    fun stop() {
        isStarted = false
    }

    fun requestLocation() {
        if (!isStarted) return
        handler.post {
            val fix = currentFix()
            listeners.toList().forEach { it.onReceiveLocation(fix) }
        }
    }

    @Suppress("DEPRECATION", "MissingPermission")
    private fun currentFix(): BDLocation? {
        val manager = context.getSystemService(LocationManager::class.java)
        val location = manager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: manager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            ?: return null
        // Coordinates are passed on as Android gives them; setCoorType has no effect here, whereas
        // the location SDK converts its output to the requested coordinate type.
        val address = if (option.isNeedAddress) {
            runCatching { geocoder.getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull() }.getOrNull()
        } else null
        return BDLocation(
            location.latitude,
            location.longitude,
            address?.getAddressLine(0),
            address?.adminArea,
            address?.locality,
            address?.subLocality,
            address?.featureName,
        )
    }

    companion object {
        private var agreedPrivacy = false

        @JvmStatic
        fun setAgreePrivacy(agree: Boolean) {
            agreedPrivacy = agree
        }
    }
}
