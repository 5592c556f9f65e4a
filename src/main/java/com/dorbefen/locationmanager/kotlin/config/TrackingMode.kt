package com.dorbefen.locationmanager.kotlin.config

/** How the SDK tracks: full location tracking, or geofences only. [value] is the SDK's raw code. */
enum class TrackingMode(val value: Int) {
    GEOFENCES(0),
    LOCATION(1);

    companion object {
        /** @throws IllegalArgumentException for a code that names no mode. */
        fun fromValue(value: Int): TrackingMode =
            entries.firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("unknown tracking mode: $value")
    }
}
