package com.dorbefen.locationmanager.kotlin

import android.content.Context

// The sub-APIs BGGeo exposes. None of their members is called yet, so each holds just its context.

/** Logger sub-API. */
class Logger(internal val context: Context)

/** Geofence sub-API. */
class GeofenceManager(internal val context: Context)

/** Sensors sub-API. */
class Sensors(internal val context: Context)

/** App lifecycle sub-API. */
class App(internal val context: Context)

/** Persisted data store sub-API. */
class DataStore(internal val context: Context)

/** Authorization sub-API. */
class Authorization(internal val context: Context)

/** Device settings sub-API. */
class DeviceSettings(internal val context: Context)
