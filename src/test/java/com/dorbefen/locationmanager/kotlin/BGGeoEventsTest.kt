/*
 * Robolectric tests for how BGGeo delivers engine events to subscribers. Each test boots the BGGeo
 * singleton, registers callbacks, and then produces events in one of two ways: it feeds fixes
 * through the shadowed location manager, or it fires events directly into the shared EventManager.
 * Values are collected in order and compared against an expected list. Every subscription returns
 * a handle, so the tests can close it and check that later events no longer arrive.
 * removeListeners is expected to drop callbacks even when their handles were never closed.
 */
package com.dorbefen.locationmanager.kotlin

import android.location.LocationManager.GPS_PROVIDER
import com.dorbefen.locationmanager.event.*
import com.dorbefen.locationmanager.geofence.TSGeofence
import com.dorbefen.locationmanager.location.TSLocation
import kotlinx.coroutines.test.runTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BGGeoEventsTest {
    /**
     * This is the same EventManager singleton that BGGeo registers with for this context, so
     * firing on it reaches the callbacks wrapped by the onX methods.
     */
    private fun events() = EventManager.getInstance(app())

    @Test fun locationSubscriptionGetsTrackedFixesUntilClosed() = runTest {
        grant(); providers(true)
        val bg = readyBg()
        bg.start()
        val seen = mutableListOf<com.dorbefen.locationmanager.kotlin.events.LocationEvent>()
        val sub = bg.onLocation { seen += it }
        val t = System.currentTimeMillis()
        // Both fixes arrive while the subscription is open, with timestamps one millisecond apart.
        // The third fix comes after close and must not be added to seen.
        deliver(fix(1.0, 0.0, t)); deliver(fix(1.001, 0.0, t + 1))
        sub.close()
        deliver(fix(1.002, 0.0, t + 2))
        assertEquals(2, seen.size)
        // The odometer on the second event equals the distance from the first fix to the second.
        // The two fixes are 0.001 degrees of latitude apart, about 111 m.
        assertEquals(seen[0].location.distanceTo(seen[1].location).toDouble(), seen[1].odometer, 1e-9)
    }

    @Test fun enabledAndMotionChangesReachSubscribers() = runTest {
        grant()
        // The motion-change event reads this last known fix, which is why the expected entry ends
        // in @5.0.
        lm().setLastKnownLocation(GPS_PROVIDER, fix(5.0, 5.0))
        val bg = readyBg()
        val seen = mutableListOf<Any>()
        bg.onEnabledChange { seen += it.enabled }
        bg.onMotionChange { seen += "moving=${it.isMoving}@${it.location.latitude}" }
        // Expected order is: start emits enabled=true, changePace emits moving=true at the known
        // fix, and stop emits enabled=false. The expected list holds no motion event from stop.
        bg.start(); bg.changePace(true); bg.stop()
        assertEquals(listOf(true, "moving=true@5.0", false), seen)
    }

    @Test fun engineEventsArriveWrappedUntilClosed() = runTest {
        val bg = readyBg()
        val fence = TSGeofence.Builder().setIdentifier("home").setLatitude(1.0).setLongitude(2.0).setRadius(50f).build()
        val at = TSLocation(app(), TSLocation.KIND_TRACKING, fix(1.0, 2.0))
        val seen = mutableListOf<Any?>()
        // Each callback turns its wrapped event into a comparable value. The list order matches
        // fireAll, so seen lines up index by index with expected.
        val subs = listOf(
            bg.onHttp { seen += "${it.status} ${it.isSuccess}" },
            bg.onGeofence { seen += "${it.action} ${it.geofence.identifier}" },
            bg.onHeartbeat { seen += it.location.latitude },
            bg.onActivityChange { seen += "${it.activity} ${it.confidence}" },
            bg.onLocationFilter { seen += it.reason },
            bg.onProviderChange { seen.add(listOf(it.enabled, it.gps, it.network)) },
            bg.onGeofencesChange { seen.add(it.on.map { g -> g.identifier } + it.off) },
            bg.onSchedule { seen += it.enabled },
            bg.onPowerSaveChange { seen += it.isPowerSaveMode },
            bg.onConnectivityChange { seen += it.connected },
            bg.onNotificationAction { seen += it },
            bg.onAuthorization { seen += it.error },
        )
        // Fires one raw engine event per channel, in the same order as subs. It runs twice: once
        // to fill seen, and once more after every handle is closed.
        val fireAll = {
            events().fire(EventManager.HTTP, HttpEvent(503, "down"))
            events().fire(EventManager.GEOFENCE, GeofenceEvent(fence, "ENTER"))
            events().fire(EventManager.HEARTBEAT, HeartbeatEvent(at))
            events().fire(EventManager.ACTIVITYCHANGE, ActivityChangeEvent("walking", 80))
            events().fire(EventManager.LOCATIONFILTER, LocationFilterEvent(at, "too fast"))
            events().fire(EventManager.PROVIDERCHANGE, LocationProviderChangeEvent(false, true))
            events().fire(EventManager.GEOFENCESCHANGE, GeofencesChangeEvent(listOf(fence), listOf("old")))
            events().fire(EventManager.SCHEDULE, ScheduleEvent(JSONObject().put("enabled", true)))
            events().fire(EventManager.POWERSAVECHANGE, true)
            events().fire(EventManager.CONNECTIVITYCHANGE, ConnectivityChangeEvent(false))
            events().fire(EventManager.NOTIFICATIONACTION, "pause")
            events().fire(EventManager.AUTHORIZATION, AuthorizationEvent(null, "401"))
        }
        fireAll()
        // Worked values: an HTTP 503 reads isSuccess false. A provider change built with (false,
        // true) reads as enabled true, gps false, network true. A geofences change yields the
        // identifiers of the fences turned on, plus the ids turned off. The schedule's enabled
        // flag comes from its JSON. Notification actions arrive as the raw string.
        val expected = listOf("503 false", "ENTER home", 1.0, "walking 80", "too fast", listOf(true, false, true),
            listOf("home", "old"), true, true, false, "pause", "401")
        assertEquals(expected, seen)
        subs.forEach { it.close() }
        fireAll()
        // After closing, the second fireAll must leave seen exactly as it was.
        assertEquals(expected, seen)
    }

    @Test fun removeListenersClearsAdapterAndAuthorizationListeners() = runTest {
        val bg = readyBg()
        val seen = mutableListOf<Any>()
        bg.onNotificationAction { seen += it }
        bg.onAuthorization { seen += "auth" }
        // Neither handle is closed; removeListeners alone must cut both the notification-action
        // and authorization callbacks.
        bg.removeListeners()
        events().fire(EventManager.NOTIFICATIONACTION, "pause")
        events().fire(EventManager.AUTHORIZATION, AuthorizationEvent(JSONObject(), null))
        assertTrue(seen.isEmpty())
    }

    @Test fun closingTwiceRunsTheCloseActionOnce() {
        var runs = 0
        // EventSubscription wraps the action to run on close. Calling close a second time must not
        // run it again.
        val sub = EventSubscription { runs++ }
        sub.close(); sub.close()
        assertEquals(1, runs)
    }
}
