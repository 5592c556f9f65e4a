/*
 * Runs the location SDK wrapper end to end under Robolectric. It grants fine location, enables the
 * shadow GPS provider, and initialises, configures and starts BGGeo, then feeds it GPS fixes
 * through the shadow LocationManager. A one-shot position request is started before the first fix
 * so that it is already waiting when the fix arrives. A location subscription then prints the next
 * two fixes and is closed before the last one.
 */
package com.dorbefen.locationmanager.kotlin

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.dorbefen.locationmanager.kotlin.config.TrackingMode
import kotlinx.coroutines.async
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Init, ready, start tracking, read a position and the state, follow locations for a while.
 * Run: mvn -q test -Dtest=GeolocationExample -Dsurefire.failIfNoSpecifiedTests=false
 * Fixes come from Robolectric's LocationManager (the stand-in SDK core reads Android's).
 */
@RunWith(RobolectricTestRunner::class)
class GeolocationExample {
    private val app = RuntimeEnvironment.getApplication()
    private val gps = shadowOf(app.getSystemService(LocationManager::class.java))

    private fun fix(lat: Double, lng: Double, at: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        // Times are in milliseconds and elapsed realtime is in nanoseconds, so a fix at t + 1_000
        // ms gets an elapsed time 1_000_000_000 ns later than the fix at t.
        latitude = lat; longitude = lng; time = at; accuracy = 5f; elapsedRealtimeNanos = at * 1_000_000
    }

    private fun send(location: Location) {
        gps.simulateLocation(location)
        // Idling runs whatever the simulated fix posted to the main looper, so listeners have seen
        // the fix before send returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun run() = runTest {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        BGGeo.init(app)
        val bg = BGGeo.instance
        bg.ready(transistorAuthorizationToken = TransistorToken("demo-token")) {
            trackingMode = TrackingMode.LOCATION
        }
        bg.start()

        val t = System.currentTimeMillis()
        // Under runTest, async does not run until the test coroutine yields.
        val position = async { bg.getCurrentPosition(samples = 1, extras = mapOf("purpose" to "example")) }
        // runCurrent lets the request run until it suspends waiting for a fix. Without it, the fix
        // below would be sent before the request listens.
        runCurrent()
        send(fix(48.8566, 2.3522, t))
        position.await().let { println("current position: ${it.location.latitude}, ${it.location.longitude} extras=${it.extras}") }

        val subscription = bg.onLocation { println("location: ${it.location.latitude}, ${it.location.longitude} odometer=${"%.1f".format(it.odometer)} m") }
        send(fix(48.8570, 2.3530, t + 1_000))
        send(fix(48.8580, 2.3545, t + 2_000))
        // close runs the removal action once, so the fix sent next reaches no printing listener.
        subscription.close()
        send(fix(48.8590, 2.3560, t + 3_000)) // not printed: the subscription is closed

        println("state: ${bg.getState()}")
        bg.stop()
    }
}
