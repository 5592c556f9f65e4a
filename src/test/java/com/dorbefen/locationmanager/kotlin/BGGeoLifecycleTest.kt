/*
 * Robolectric tests for the BGGeo lifecycle: singleton access before and after init, how ready
 * treats configure, reset and the token argument on first versus later boots, and how start, stop,
 * changePace, startGeofences and the scheduler change the State returned by getState. readyBg
 * boots the singleton and runs ready once, so a later ready call in the same test counts as a
 * later boot. The checks read the persisted TSConfig and the State snapshot instead of internal
 * fields.
 */
package com.dorbefen.locationmanager.kotlin

import android.Manifest
import android.app.Activity
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.kotlin.config.TrackingMode.GEOFENCES
import com.dorbefen.locationmanager.kotlin.config.TrackingMode.LOCATION
import kotlinx.coroutines.test.runTest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BGGeoLifecycleTest {
    /**
     * Reads the access token that ready wrote into the persisted TSConfig singleton.
     */
    private fun token() = TSConfig.getInstance(app()).transistorAccessToken

    @Test fun instanceThrowsUntilInit() {
        // Clears the private static INSTANCE by reflection, so the singleton starts uninitialised
        // no matter what earlier tests left behind.
        BGGeo::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        assertThrows(IllegalStateException::class.java) { BGGeo.instance }
        BGGeo.init(app())
        // After init, every read of instance returns the same object.
        assertSame(BGGeo.instance, BGGeo.instance)
    }

    @Test fun firstBootReadyAppliesConfigure() = runTest {
        BGGeo.init(app())
        assertTrue(BGGeo.instance.getState().isFirstBoot)
        BGGeo.instance.ready { trackingMode = GEOFENCES }
        assertEquals(GEOFENCES, BGGeo.instance.getState().trackingMode)
    }

    @Test fun laterBootWithResetStartsFromDefaults() = runTest {
        val bg = readyBg { trackingMode = GEOFENCES; transistorAuthorizationToken = TransistorToken("a") }
        // This is the second ready in the test. With reset=true, it restores the defaults
        // (LOCATION mode and no token) even though configure sets nothing.
        bg.ready(reset = true) {}
        assertEquals(LOCATION, bg.getState().trackingMode)
        assertNull(token())
    }

    @Test fun laterBootWithoutResetSkipsConfigure() = runTest {
        val bg = readyBg { trackingMode = GEOFENCES }
        // On a later boot without reset, configure must not be invoked, so the GEOFENCES mode from
        // the first boot survives.
        bg.ready(reset = false) { fail("configure must not run") }
        assertEquals(GEOFENCES, bg.getState().trackingMode)
    }

    @Test fun tokenArgumentWinsOverConfigureOnEveryBoot() = runTest {
        BGGeo.init(app())
        val bg = BGGeo.instance
        // On the first boot, the argument "b" overrides the "a" set inside configure. On the later
        // boot configure is skipped, yet the argument "c" is still applied.
        bg.ready(transistorAuthorizationToken = TransistorToken("b")) { transistorAuthorizationToken = TransistorToken("a") }
        assertEquals("b", token())
        bg.ready(reset = false, transistorAuthorizationToken = TransistorToken("c")) {}
        assertEquals("c", token())
    }

    @Test fun lifecycleCallsDriveTheState() = runTest {
        grant()
        val bg = readyBg { trackingMode = GEOFENCES }
        // start switches trackingMode to LOCATION even though GEOFENCES was configured.
        bg.start()
        bg.changePace(true)
        assertEquals(listOf(true, true, LOCATION), bg.getState().run { listOf(enabled, isMoving, trackingMode) })
        bg.stop()
        assertEquals(listOf(false, false), bg.getState().run { listOf(enabled, isMoving) })
        bg.startGeofences()
        assertEquals(listOf(true, GEOFENCES), bg.getState().run { listOf(enabled, trackingMode) })
        // The first startSchedule reports true. A second call while it is already running reports
        // false.
        assertTrue(bg.startSchedule())
        assertFalse("already running", bg.startSchedule())
        assertTrue(bg.getState().schedulerEnabled)
        bg.stopSchedule()
        assertFalse(bg.getState().schedulerEnabled)
    }

    @Test fun startWithoutPermissionAsksTheActivityAndFails() = runTest {
        val bg = readyBg()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        bg.setActivity(activity)
        // Permission was never granted, so start must throw IllegalStateException. Before it does,
        // it asks the attached activity for fine location, and it leaves enabled false.
        assertTrue(runCatching { bg.start() }.exceptionOrNull() is IllegalStateException)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertFalse(bg.getState().enabled)
    }

    @Test fun changePaceIsIgnoredWhileStopped() = runTest {
        val bg = readyBg()
        // Without start, changePace has no effect on isMoving.
        bg.changePace(true)
        assertFalse(bg.getState().isMoving)
    }

    @Test fun stateIsASnapshot() = runTest {
        grant(); providers(true)
        val bg = readyBg()
        bg.start(); bg.startSchedule()
        val a = fix(0.0, 0.0, acc = 4f)
        val b = fix(0.0, 0.001, a.time + 1000, acc = 6f)
        deliver(a); deliver(b)
        bg.changePace(true)
        val state = bg.getState()
        // The odometer equals the distance from a to b, and 6.0 equals b's accuracy, so the
        // snapshot reflects the latest fix.
        assertEquals(State(true, true, LOCATION, a.distanceTo(b).toDouble(), 6.0, true, false, false), state)
        bg.stop()
        // Still true after stop: getState returns a copy taken at call time, not a live view.
        assertTrue(state.enabled)
    }
}
