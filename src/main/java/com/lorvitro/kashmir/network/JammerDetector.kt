package com.lorvitro.kashmir.network

import kotlin.math.abs

/**
 * Watches the cell registration and the GNSS fix, and opens an evidence record
 * when both are lost within [gapMs] of each other shortly after the device was
 * last seen moving.
 *
 * The host drives it from callbacks and supplies ids, elapsed time and battery
 * level. An open record is reported through [onOpenChanged]. It is closed and
 * handed to [onEvidence] when the cell comes back or the trip ends.
 */
class JammerDetector(
    private val newId: () -> String,
    private val elapsedMs: () -> Long,
    private val battery: () -> Double?,
    private val onEvidence: (Map<String, Any?>) -> Unit,
    private val onOpenChanged: (Map<String, Any?>?) -> Unit = {},
    private val gapMs: Long = 120_000L,
    private val movingWindowMs: Long = 5 * 60_000L,
    private val movingKmh: Double = 10.0,
) {
    data class Location(
        val lat: Double,
        val lng: Double,
        val accuracy: Double?,
        val speedKmh: Double?,
        val at: Long,
    )

    private var ended = false

    private var inService: Boolean? = null
    private var cellLostAt: Long? = null
    private var networkBefore: Map<String, Any?>? = null

    private var satellites: Int = 0
    private var fixLostAt: Long? = null
    private var satellitesBefore: Int? = null
    private var satDropSec: Long? = null
    private var lastSatellites: Int = 0          // last reading with a healthy fix
    private var dropStartedAt: Long? = null      // when it stopped being healthy
    private var lastCn0: Double? = null
    private var cn0Before: Double? = null

    private var lastGood: Location? = null
    private var lastMovingAt: Long? = null

    // Volatile so [open] can be read without taking the lock.
    @Volatile
    private var record: MutableMap<String, Any?>? = null

    val open: Boolean get() = record != null

    @Synchronized
    fun onLocation(location: Location) {
        if (ended) return
        lastGood = location
        // A missing speed counts as not moving.
        if ((location.speedKmh ?: 0.0) >= movingKmh) lastMovingAt = location.at
    }

    @Synchronized
    fun onCell(service: Boolean, network: Map<String, Any?>?, at: Long) {
        if (ended) return
        val prior = inService
        inService = service
        if (service) {
            if (network != null) networkBefore = network
            // A gap that never became an opened record is forgotten, not left
            // to pair with a later, unrelated disconnection.
            if (prior == false) {
                cellLostAt = null
                record?.let { finish(it, at) }
            }
        } else if (prior == true) {
            cellLostAt = at
            maybeOpen(at)
        }
    }

    @Synchronized
    fun onSatellites(usedInFix: Int, cn0: Double?, at: Long) {
        if (ended) return
        val before = satellites
        satellites = usedInFix
        if (usedInFix > 0) {
            if (before == 0 && fixLostAt != null) {
                // Only the first fix return after the loss is written into the record.
                record?.takeIf { it["fixRecoveredAt"] == null }?.let {
                    it["fixRecoveredAt"] = at
                    it["satellitesAfter"] = usedInFix
                    it["cn0After"] = cn0
                    onOpenChanged(it.toMap())
                }
                fixLostAt = null
            }
            // Remember the last healthy constellation, and when the count first
            // fell below it while a fix was still there.
            if (usedInFix >= GOOD_FIX) {
                dropStartedAt = null
                lastSatellites = usedInFix
                lastCn0 = cn0
            } else if (dropStartedAt == null && lastSatellites >= GOOD_FIX) {
                dropStartedAt = at
            }
        } else if (before > 0) {
            fixLostAt = at
            // Null when no reading with a fix was ever seen.
            satellitesBefore = lastSatellites.takeIf { it > 0 }
            cn0Before = lastCn0
            val dropping = dropStartedAt ?: at
            // Whole seconds from the first fall below GOOD_FIX to the fix loss: dropping at 40_000
            // and lost at 47_500 gives 7. It is 0 when no fall was seen.
            satDropSec = (at - dropping) / 1_000L
            maybeOpen(at)
        }
    }

    private fun maybeOpen(at: Long) {
        // One record at a time; losses while it is open do not replace it.
        if (record != null) return
        val cellAt = cellLostAt ?: return
        val fixAt = fixLostAt ?: return
        // The gap bound is strict: with the default, a cell lost at 10_000 and a fix lost at
        // 130_000 are 120_000 apart and open nothing.
        if (abs(cellAt - fixAt) >= gapMs) return

        // Recent movement, then both degrade inside the bound.
        val firstDegradation = minOf(cellAt, fixAt)
        // With no moving reading ever seen, no record is opened.
        val moved = lastMovingAt ?: return
        // Movement at exactly the window edge still counts: moved at 0 and first loss at 300_000
        // opens with the default, 300_001 does not.
        if (firstDegradation - moved > movingWindowMs) return

        val open = mutableMapOf<String, Any?>(
            "evidenceId" to newId(),
            "detectedAt" to at,
            "elapsedMs" to elapsedMs(),
            "cellLostAt" to cellAt,
            "fixLostAt" to fixAt,
            "cellRecoveredAt" to null,
            "fixRecoveredAt" to null,
            "lastGood" to lastGood?.let {
                mapOf("lat" to it.lat, "lng" to it.lng, "accuracy" to it.accuracy,
                    "speedKmh" to it.speedKmh, "at" to it.at)
            },
            "networkBefore" to networkBefore?.let { network ->
                listOf("mccmnc", "type", "dbm", "level", "cellId").associateWith { network[it] }
            },
            "satellitesBefore" to satellitesBefore,
            "satellitesAfter" to null,
            "satDropSec" to satDropSec,
            "cn0Before" to cn0Before,
            "cn0After" to null,
            "inVehicle" to lastGood?.speedKmh?.let { it >= movingKmh },
            "battery" to null,
        )
        onOpenChanged(open.toMap())
        record = open
    }

    /** Restore a persisted open record after a process death, so the recovery
     *  timestamps can still be filled in from a live callback. */
    @Synchronized
    fun restore(saved: Map<String, Any?>) {
        if (record != null) return
        // Keys outside KEYS are dropped and missing ones become null.
        record = KEYS
            .associateWith { saved[it] }
            .toMutableMap()
        // The cell is assumed lost until a callback says otherwise, so its
        // return closes the restored record.
        inService = false
        cellLostAt = (saved["cellLostAt"] as? Number)?.toLong()
        // A fix that had already returned stays recovered; otherwise its later return fills
        // fixRecoveredAt.
        fixLostAt = (saved["fixLostAt"] as? Number)?.toLong()?.takeIf { saved["fixRecoveredAt"] == null }
    }

    /** The trip stopped: later callbacks are ignored, and an open record is
     *  closed and reported here. */
    @Synchronized
    fun endTrip() {
        ended = true
        val current = record ?: return
        // No recovery timestamps are filled in; the cell never came back.
        record = null
        onEvidence(closed(current, battery()))
        onOpenChanged(null)
    }

    private fun finish(open: MutableMap<String, Any?>, cellAt: Long) {
        open["cellRecoveredAt"] = cellAt
        // The fix may already be back, or still missing — report what is true.
        open["battery"] = battery()
        record = null
        onEvidence(open.toMap())
        onOpenChanged(null)
    }

    companion object {
        val KEYS = listOf(
            "evidenceId", "detectedAt", "elapsedMs",
            "cellLostAt", "fixLostAt", "cellRecoveredAt", "fixRecoveredAt",
            "lastGood", "networkBefore",
            "satellitesBefore", "satellitesAfter", "satDropSec", "cn0Before", "cn0After",
            "inVehicle", "battery",
        )

        /** A constellation counts as healthy from this many fixed satellites. */
        const val GOOD_FIX = 4

        /** Project an open record onto [KEYS] and set its battery level. */
        fun closed(open: Map<String, Any?>, battery: Double?): Map<String, Any?> =
            KEYS.associateWith { open[it] } + ("battery" to battery)
    }
}
