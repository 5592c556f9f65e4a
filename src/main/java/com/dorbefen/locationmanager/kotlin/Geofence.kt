/*
 * Wraps a TSGeofence and exposes its fields as read-only Kotlin properties, each read from the
 * wrapped object on every access. A few values are converted on the way out: extras become a map,
 * the raw entry state becomes the local EntryState enum, and the state timestamp becomes a Date.
 * toMap and toJson pass straight through to the wrapped object. The nested Builder forwards each
 * setter to a TSGeofence.Builder and returns itself for chaining, and build wraps the result in a
 * new Geofence.
 */
package com.dorbefen.locationmanager.kotlin

import android.location.Location
import com.dorbefen.locationmanager.geofence.TSGeofence
import com.dorbefen.locationmanager.util.Util
import java.util.Date
import org.json.JSONObject

class Geofence(internal val tsGeofence: TSGeofence) {

    /**
     * Local mirror of the entry states; the entryState getter below maps the wrapped object's raw
     * values onto it.
     */
    enum class EntryState {
        OUTSIDE, INSIDE, PENDING_EXIT
    }

    val identifier: String get() = tsGeofence.identifier
    val latitude: Double get() = tsGeofence.latitude
    val longitude: Double get() = tsGeofence.longitude
    val radius: Float get() = tsGeofence.radius
    val notifyOnEntry: Boolean get() = tsGeofence.notifyOnEntry
    val notifyOnExit: Boolean get() = tsGeofence.notifyOnExit
    val notifyOnDwell: Boolean get() = tsGeofence.notifyOnDwell
    val loiteringDelay: Int get() = tsGeofence.loiteringDelay
    /**
     * Null when the wrapped object has no extras; otherwise they are converted with Util.toMap.
     */
    val extras: Map<String, Any>? get() {
        val extras = tsGeofence.extras
        if (extras != null) { return Util.toMap(extras) }
        return null
    }
    val vertices: List<List<Double>> get() = tsGeofence.vertices
    val isPolygon: Boolean get() = tsGeofence.isPolygon
    val center: Location get() = tsGeofence.center
    /**
     * Only INSIDE and PENDING_EXIT are matched explicitly, so any other raw value, including an
     * unrecognised one, is reported as OUTSIDE.
     */
    val entryState: EntryState get() {
        val entryState = tsGeofence.entryState
        return if (entryState == TSGeofence.EntryState.INSIDE.value()) { EntryState.INSIDE }
        else if (entryState == TSGeofence.EntryState.PENDING_EXIT.value()) { EntryState.PENDING_EXIT }
        else { EntryState.OUTSIDE }
    }

    /**
     * The raw value is taken as seconds, so 1.5 becomes Date(1500) in milliseconds, with any
     * fraction of a millisecond dropped by toLong. Zero or below yields null.
     */
    val stateUpdatedAt: Date? get() {
        val stateUpdatedAt = tsGeofence.stateUpdatedAt
        return if (stateUpdatedAt > 0.0) { Date((1000.0 * stateUpdatedAt).toLong()) } else { null }
    }

    val hits: Int get() = tsGeofence.hits

    fun toMap(): Map<String, Any> {
        return tsGeofence.toMap()
    }

    fun toJson(): JSONObject {
        return tsGeofence.toJson()
    }

    class Builder {

        private val builder = TSGeofence.Builder()

        fun setIdentifier(value: String) : Builder {
            builder.setIdentifier(value)
            return this
        }

        fun setLatitude(value: Double) : Builder {
            builder.setLatitude(value)
            return this
        }
        fun setLongitude(value: Double) : Builder {
            builder.setLongitude(value)
            return this
        }
        fun setRadius(value: Float) : Builder {
            builder.setRadius(value)
            return this
        }

        fun setNotifyOnEntry(value: Boolean) : Builder {
            builder.setNotifyOnEntry(value)
            return this
        }

        fun setNotifyOnExit(value: Boolean) : Builder {
            builder.setNotifyOnExit(value)
            return this
        }

        fun setNotifyOnDwell(value: Boolean) : Builder {
            builder.setNotifyOnDwell(value)
            return this
        }

        fun setLoiteringDelay(value: Int) : Builder {
            builder.setLoiteringDelay(value)
            return this
        }

        /**
         * The map is converted to a JSONObject here, before the wrapped builder sees it.
         */
        fun setExtras(value: Map<String, Any>) : Builder {
            builder.setExtras(JSONObject(value))
            return this
        }

        fun setVertices(value: List<List<Double>>) : Builder {
            builder.setVertices(value)
            return this
        }

        fun build(): Geofence {
            return Geofence(builder.build())
        }
    }
}
