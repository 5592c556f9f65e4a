package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.kotlin.config.TrackingMode

/** A snapshot of the SDK state, as [BGGeo.getState] read it. */
data class State(
    val enabled: Boolean,
    val isMoving: Boolean,
    val trackingMode: TrackingMode,
    /** Metres. */
    val odometer: Double,
    /** Metres of uncertainty accumulated in [odometer]. */
    val odometerError: Double,
    val schedulerEnabled: Boolean,
    val didDeviceReboot: Boolean,
    val isFirstBoot: Boolean,
)
