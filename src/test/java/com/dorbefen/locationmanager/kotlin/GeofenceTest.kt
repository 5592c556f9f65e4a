/*
 * Tests for Geofence, which wraps TSGeofence. They check that builder values read back through the
 * wrapper's properties, toMap and toJson. They check that evaluating fixes on the wrapped
 * tsGeofence updates entryState, stateUpdatedAt and hits. They also check that polygons built from
 * vertices expose those vertices and a center.
 */
package com.dorbefen.locationmanager.kotlin

import java.util.Date
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeofenceTest {
    /**
     * A circular fence of radius 150 m that notifies on entry and dwell but not exit, with a 30 s
     * loitering delay and two extras.
     */
    private fun circle() = Geofence.Builder().setIdentifier("home").setLatitude(45.0).setLongitude(-73.0)
        .setRadius(150f).setNotifyOnEntry(true).setNotifyOnDwell(true).setLoiteringDelay(30_000)
        .setExtras(mapOf("zone" to "A", "floor" to 3)).build()

    @Test fun builtCircleReadsBack() {
        val g = circle()
        // notifyOnExit reads false because it was never set. A circle is not a polygon and starts
        // with zero hits.
        assertEquals(
            listOf<Any>("home", 45.0, -73.0, 150f, true, false, true, 30_000, false, 0),
            listOf(g.identifier, g.latitude, g.longitude, g.radius, g.notifyOnEntry, g.notifyOnExit,
                g.notifyOnDwell, g.loiteringDelay, g.isPolygon, g.hits),
        )
        assertEquals(mapOf("zone" to "A", "floor" to 3), g.extras)
        // A fresh fence is OUTSIDE and has never had its state stamped.
        assertEquals(Geofence.EntryState.OUTSIDE, g.entryState)
        assertNull(g.stateUpdatedAt)
        assertEquals("home", g.toMap()["identifier"])
        assertEquals("A", g.toJson().getJSONObject("extras").getString("zone"))
    }

    @Test fun entryStateMapsEachRawStateAndStampsMillis() {
        val g = circle()
        // First fix at the center at 1_500 ms, then two fixes one degree of latitude away (about
        // 111 km) at 2_250 and 3_000 ms.
        val seen = listOf(fix(45.0, -73.0, 1_500), fix(46.0, -73.0, 2_250), fix(46.0, -73.0, 3_000)).map {
            g.tsGeofence.evaluate(it)
            g.entryState to g.stateUpdatedAt
        }
        // The state moves INSIDE, then PENDING_EXIT, then OUTSIDE. Each stamp is the Date of the
        // fix time in milliseconds.
        assertEquals(listOf(
            Geofence.EntryState.INSIDE to Date(1_500),
            Geofence.EntryState.PENDING_EXIT to Date(2_250),
            Geofence.EntryState.OUTSIDE to Date(3_000),
        ), seen)
        // Only the entry counts as a hit. The two later transitions do not.
        assertEquals(1, g.hits)
    }

    @Test fun polygonKeepsItsVerticesWithoutExtras() {
        val vertices = listOf(listOf(0.0, 0.0), listOf(0.0, 2.0), listOf(2.0, 2.0), listOf(2.0, 0.0))
        val g = Geofence.Builder().setIdentifier("lot").setVertices(vertices).build()
        assertTrue(g.isPolygon)
        assertEquals(vertices, g.vertices)
        // The vertices span latitudes 0 to 2, and the reported center latitude is 1.0.
        assertEquals(1.0, g.center.latitude, 1e-9)
        // No extras were set, so extras is null rather than an empty map.
        assertNull(g.extras)
        assertEquals(vertices, g.toMap()["vertices"])
        assertEquals(4, g.toJson().getJSONArray("vertices").length())
    }
}
