/*
 * Shared helpers for the BGGeo tests: the Robolectric application, the shadowed location manager,
 * permission and provider switches, construction of GPS fixes, delivery of fixes through the main
 * looper, and a boot of the BGGeo singleton through init and ready.
 */
package com.dorbefen.locationmanager.kotlin

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import com.dorbefen.locationmanager.kotlin.config.ConfigEditor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

internal fun app() = RuntimeEnvironment.getApplication()

/**
 * Returns the Robolectric shadow, so tests can set last-known fixes, toggle providers and simulate
 * locations.
 */
internal fun lm() = shadowOf(app().getSystemService(LocationManager::class.java))

internal fun grant() = shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * Turns GPS and network on or off together. With both off, provider-dependent calls fail with the
 * no-provider code.
 */
internal fun providers(on: Boolean) {
    lm().setProviderEnabled(GPS_PROVIDER, on)
    lm().setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
}

internal fun fix(lat: Double, lng: Double, time: Long = System.currentTimeMillis(), acc: Float = 5f) =
    Location(GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; this.time = time; accuracy = acc
        // Elapsed realtime is derived from the wall time in milliseconds, so a time of 1_000 ms
        // becomes 1_000_000_000 ns. This keeps both clocks ordered the same way across fixes.
        elapsedRealtimeNanos = time * 1_000_000
    }

/** Simulates a fix and runs what the main looper has due. */
internal fun deliver(location: Location) {
    lm().simulateLocation(location)
    // Runs the callbacks the simulated fix posted to the main looper before returning, so the
    // assertions see their effects.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The configure block is passed through to ready. The returned singleton is already booted.
 */
internal suspend fun readyBg(configure: ConfigEditor.() -> Unit = {}): BGGeo {
    BGGeo.init(app())
    BGGeo.instance.ready(configure = configure)
    return BGGeo.instance
}
