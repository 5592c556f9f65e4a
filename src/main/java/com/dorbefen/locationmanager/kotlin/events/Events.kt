/*
 * Wraps SDK event objects in Kotlin types handed to listeners. Most wrappers keep the SDK event in
 * an internal field and read through to it on every property access, so nothing is cached.
 * LocationEvent.extras builds a new map on each read, and GeofenceEvent and GeofencesChangeEvent
 * build new Geofence wrappers on each read. ScheduleEvent reads a JSONObject instead of an SDK
 * event, and EnabledChangeEvent only stores the boolean it was given.
 */
package com.dorbefen.locationmanager.kotlin.events

import android.location.Location
import com.dorbefen.locationmanager.kotlin.Geofence
import com.dorbefen.locationmanager.util.Util
import org.json.JSONObject
import com.dorbefen.locationmanager.event.ActivityChangeEvent as SdkActivityChangeEvent
import com.dorbefen.locationmanager.event.AuthorizationEvent as SdkAuthorizationEvent
import com.dorbefen.locationmanager.event.ConnectivityChangeEvent as SdkConnectivityChangeEvent
import com.dorbefen.locationmanager.event.GeofenceEvent as SdkGeofenceEvent
import com.dorbefen.locationmanager.event.GeofencesChangeEvent as SdkGeofencesChangeEvent
import com.dorbefen.locationmanager.event.HeartbeatEvent as SdkHeartbeatEvent
import com.dorbefen.locationmanager.event.HttpEvent as SdkHttpEvent
import com.dorbefen.locationmanager.event.LocationEvent as SdkLocationEvent
import com.dorbefen.locationmanager.event.LocationFilterEvent as SdkLocationFilterEvent
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent as SdkProviderChangeEvent
import com.dorbefen.locationmanager.event.PowerSaveModeChangeEvent as SdkPowerSaveModeChangeEvent

// Each wrapper keeps the SDK value it was made from and reads through to it.

/** A location, with the odometer and extras recorded with it. */
class LocationEvent(internal val event: SdkLocationEvent) {
    /**
     * The SDK event holds its own location record, which holds the Android Location returned here.
     */
    val location: Location get() = event.location.location
    /** Metres, as the odometer stood when the location was recorded. */
    val odometer: Double get() = event.location.odometer
    /**
     * Comes from the same location record as odometer, so it reflects the moment the location was
     * recorded.
     */
    val isMoving: Boolean get() = event.location.isMoving
    /** A fresh map on each read; null without extras. */
    val extras: Map<String, Any?>? get() = event.location.extras?.let { Util.toMap(it) }
}

class HttpEvent(internal val event: SdkHttpEvent) {
    val status: Int get() = event.status
    val responseText: String? get() = event.responseText
    val isSuccess: Boolean get() = event.isSuccess
}

class GeofenceEvent(internal val event: SdkGeofenceEvent) {
    /** ENTER, EXIT or DWELL. */
    val action: String get() = event.action
    /**
     * Builds a new Geofence around the SDK geofence on every read, so two reads do not return the
     * same instance.
     */
    val geofence: Geofence get() = Geofence(event.geofence)
}

class HeartbeatEvent(internal val event: SdkHeartbeatEvent) {
    val location: Location get() = event.location.location
}

class ActivityChangeEvent(internal val event: SdkActivityChangeEvent) {
    val activity: String get() = event.activity
    /** Percent. */
    val confidence: Int get() = event.confidence
}

class LocationFilterEvent(internal val event: SdkLocationFilterEvent) {
    val location: Location get() = event.location.location
    val reason: String? get() = event.reason
}

class ProviderChangeEvent(internal val event: SdkProviderChangeEvent) {
    val enabled: Boolean get() = event.isEnabled
    val gps: Boolean get() = event.isGpsEnabled
    val network: Boolean get() = event.isNetworkEnabled
}

/**
 * on maps each SDK geofence through the Geofence constructor on every read. off is passed through
 * as the SDK gives it.
 */
class GeofencesChangeEvent(internal val event: SdkGeofencesChangeEvent) {
    /** Geofences now monitored. */
    val on: List<Geofence> get() = event.on.map(::Geofence)
    /** Identifiers of geofences no longer monitored. */
    val off: List<String> get() = event.off
}

/** The SDK state carried by a schedule transition. */
class ScheduleEvent(internal val state: JSONObject) {
    /**
     * optBoolean gives false when the state has no "enabled" key.
     */
    val enabled: Boolean get() = state.optBoolean("enabled")
}

class PowerSaveChangeEvent(internal val event: SdkPowerSaveModeChangeEvent) {
    val isPowerSaveMode: Boolean get() = event.isPowerSaveMode
}

class ConnectivityChangeEvent(internal val event: SdkConnectivityChangeEvent) {
    /**
     * Read from the SDK event's hasConnection each time it is accessed.
     */
    val connected: Boolean get() = event.hasConnection()
}

/**
 * Unlike the other wrappers, this one holds no SDK value and only carries the flag it was built
 * with.
 */
class EnabledChangeEvent(val enabled: Boolean)

/**
 * error and response are nullable and are returned exactly as the SDK event holds them.
 */
class AuthorizationEvent(internal val event: SdkAuthorizationEvent) {
    val isSuccess: Boolean get() = event.isSuccess
    val error: String? get() = event.error
    val response: JSONObject? get() = event.response
}
