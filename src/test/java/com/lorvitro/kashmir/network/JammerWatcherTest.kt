/*
 * Robolectric tests for JammerWatcher, a singleton object driven through the "kashmir_network"
 * channel of a fresh MainActivity and through shadowed telephony, location, GNSS and battery
 * services. An open evidence record is kept in shared preferences under "openJammerEvidence", and
 * closed records are queued where pending(app) reads them. The tests reach private members by
 * reflection to run the watcher's worker thread and to simulate process death. Because the object
 * keeps its state across tests, reset clears the tracked trip, the pending callback and the
 * preferences.
 */
package com.lorvitro.kashmir.network

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.HandlerThread
import android.os.Looper
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import com.lorvitro.kashmir.MainActivity
import com.lorvitro.kashmir.voicecall.VoiceCallPushReceiver
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ServiceStateBuilder

@RunWith(RobolectricTestRunner::class)
class JammerWatcherTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("kashmir_network", Context.MODE_PRIVATE)
    private val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))

    /**
     * Without this cleanup, the next test would inherit a watched trip, a listener and stored
     * evidence.
     */
    @After
    fun reset() {
        JammerWatcher.setTrackedTrip(app, null)
        JammerWatcher.onPending = null
        prefs.edit().clear().commit()
    }

    /**
     * Builds and starts a new MainActivity on every call, and returns its engine's Dart executor
     * for channel calls.
     */
    private fun dart() = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor
    private fun track(trip: String?) = dart().invokeMethod("kashmir_network", "setTrackedTrip", mapOf("tripId" to trip))
    /**
     * The watcher listens on the passive provider, so the number of its registrations shows
     * whether it is watching.
     */
    private fun passive() = locations.getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER)
    private fun service(state: Int) = telephony.setServiceState(ServiceStateBuilder.newBuilder().setVoiceRegState(state).build())
    /**
     * Reads the private HandlerThread named "thread" and idles its looper, so that work posted to
     * the worker runs before the assertions.
     */
    private fun idleWorker() = shadowOf((JammerWatcher.javaClass.getDeclaredField("thread").apply { isAccessible = true }
        .get(JammerWatcher) as HandlerThread).looper).idle()
    // Robolectric's GnssStatusBuilder calls a constructor SDK 35 lacks; the platform builder is used.
    private fun gnss(used: Int) = locations.simulateGnssStatus(GnssStatus.Builder().apply {
        // Adds four GPS satellites. The eighth argument, usedInFix, is true for the first `used`
        // of them, so gnss(4) means a full fix and gnss(0) means no fix.
        repeat(4) { addSatellite(GnssStatus.CONSTELLATION_GPS, it + 1, 30f, 10f, 0f, true, true, it < used, false, 0f, false, 0f) }
    }.build())

    @Test
    fun setTrackedTripWatchesWithLocationPermissionRestartsForAnotherTripAndStopsWithNull() {
        // Without location permission, the trip id is stored but no passive listener is
        // registered.
        track("t0")
        assertEquals("t0", VoiceCallPushReceiver.trackedTripId(app))
        assertEquals(0, passive().size)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        track("t1")
        val first = passive().single()
        track("t2")
        // Switching to another trip replaces the registration with a new listener object.
        assertNotEquals(first, passive().single())
        assertEquals("t2", VoiceCallPushReceiver.trackedTripId(app))
        // A null trip removes the listener and clears the stored trip id.
        track(null)
        assertEquals(0, passive().size)
        assertNull(VoiceCallPushReceiver.trackedTripId(app))
    }

    @Test
    fun cellAndFixLostWhileMovingOpenEvidenceThatSurvivesProcessDeathAndClosesWhenTheCellReturns() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // A capacity of 85 shows up as battery 0.85 in the closed record.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 85)
        telephony.setNetworkOperator("334020")
        service(ServiceState.STATE_IN_SERVICE)
        track("t1")
        // A fix at 15 m/s stamped now gives the watcher the recent move that a record needs.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 34.08; longitude = 74.79; speed = 15f; time = System.currentTimeMillis()
        })
        gnss(4)
        gnss(0)
        // The fix is lost (four used satellites, then none) and then the cell goes out of service.
        // idleWorker lets the watcher persist the open record under trip t1.
        service(ServiceState.STATE_OUT_OF_SERVICE)
        idleWorker()
        val open = JSONObject(prefs.getString("openJammerEvidence", null)!!)
        assertEquals("t1", open.getString("tripId"))

        // Process death: the watcher's memory and registrations are gone, its prefs stay.
        JammerWatcher.javaClass.getDeclaredMethod("stop", Context::class.java).apply { isAccessible = true }.invoke(JammerWatcher, app)
        val signals = mutableListOf<Any?>()
        dart().listen("kashmir_network/evidence", null) { signals += it }
        // The cell's return alone closes the record rebuilt from preferences: one signal reaches
        // the evidence stream, and the open entry is removed.
        service(ServiceState.STATE_IN_SERVICE)
        idleWorker()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, signals.size)
        assertNull(prefs.getString("openJammerEvidence", null))
        val queued = JSONArray(JammerWatcher.pending(app)).getJSONObject(0)
        assertEquals("t1", queued.getString("tripId"))
        val evidence = queued.getJSONObject("evidence")
        // The queued record keeps the evidenceId of the open one and gains cellRecoveredAt and the
        // current battery reading.
        assertEquals(open.getJSONObject("evidence").getString("evidenceId"), evidence.getString("evidenceId"))
        assertNotNull(evidence.get("cellRecoveredAt"))
        assertEquals(0.85, evidence.getDouble("battery"), 0.0)
    }

    @Test
    fun anOpenLeftByAnotherTripIsClosedAndQueuedUnderItsOwnTrip() {
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 40)
        // A record left open by trip "a" is stored before any watching begins. No location
        // permission is granted in this test.
        prefs.edit().putString("openJammerEvidence", """{"tripId":"a","evidence":{"evidenceId":"e1","cellLostAt":5}}""").commit()
        track("b")
        // Tracking "b" closes the leftover record and queues it under its own trip "a", with
        // battery 0.4 taken from capacity 40.
        val queued = JSONArray(JammerWatcher.pending(app)).getJSONObject(0)
        assertEquals("a", queued.getString("tripId"))
        assertEquals(0.4, queued.getJSONObject("evidence").getDouble("battery"), 0.0)
        assertNull(prefs.getString("openJammerEvidence", null))
    }
}
