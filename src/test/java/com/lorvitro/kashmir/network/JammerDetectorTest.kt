/*
 * Unit tests for JammerDetector. The detector receives location, cell and satellite observations
 * stamped with times in milliseconds. Its constructor takes an id source, a clock, a battery
 * reading, a sink for closed evidence and a callback for open-state changes. The tests check when
 * a record opens, relative to the last move and the gap between cell loss and fix loss. They also
 * check that only one record exists at a time, which recovery values it keeps, and how restore and
 * endTrip behave.
 */
package com.lorvitro.kashmir.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JammerDetectorTest {
    /**
     * evidence collects closed records. opens collects every open-state callback, where null means
     * closed. The ids counter makes the id source yield e1, e2 and so on.
     */
    private val evidence = mutableListOf<Map<String, Any?>>()
    private val opens = mutableListOf<Map<String, Any?>?>()
    private var ids = 0
    /**
     * A single detector per test instance, used when observations must reach the same detector
     * across several calls.
     */
    private val detector by lazy { detector() }

    /**
     * Replays one loss: a location carrying the moved time, the cell in service at 0, five
     * satellites at 0, an optional drop to two satellites, then cell loss at cellAt and fix loss
     * (zero satellites) at fixAt.
     */
    private fun lose(moved: Long, cellAt: Long, fixAt: Long, d: JammerDetector = detector(), drop: Long? = null) = d.apply {
        onLocation(JammerDetector.Location(1.0, 2.0, 5.0, 20.0, moved))
        onCell(true, null, 0)
        onSatellites(5, 30.0, 0)
        drop?.let { onSatellites(2, 20.0, it) }
        onCell(false, null, cellAt)
        onSatellites(0, null, fixAt)
    }
    /**
     * Uses a clock fixed at 0 and a battery reading of 0.5, which shows up in every record.
     */
    private fun detector() = JammerDetector({ "e${++ids}" }, { 0L }, { 0.5 }, { evidence += it }, { opens += it })

    @Test
    fun opensOnlyWithinTheStrictGapAfterMovingAtMostTheWindowBefore() {
        // Cell loss and fix loss must be strictly less than 120_000 ms apart: 119_999 opens, while
        // 120_000 does not, in either order. The loss may come at most 300_000 ms after the move:
        // 300_000 opens, 300_001 does not.
        assertTrue(lose(0, 10_000, 129_999).open)
        assertFalse(lose(0, 10_000, 130_000).open)
        assertFalse(lose(0, 130_000, 10_000).open)
        assertTrue(lose(0, 300_000, 300_000).open)
        assertFalse(lose(0, 300_001, 300_001).open)
    }

    @Test
    fun oneRecordAtATimeKeepsTheFirstFixReturnAndClosesWhenTheCellReturns() {
        // Worked trace: the move is at 30_000, satellites drop at 40_000, the cell is lost at
        // 41_000 and the fix at 47_500. satDropSec is 7, which is 7.5 s truncated, and
        // satellitesBefore is 5, the count before the drop.
        lose(30_000, 41_000, 47_500, detector, drop = 40_000)
        detector.onSatellites(6, 35.0, 50_000)
        detector.onSatellites(0, null, 51_000)
        detector.onSatellites(7, 40.0, 52_000)
        detector.onCell(true, null, 60_000)
        val e = evidence.single()
        // Only the first fix return counts: 50_000 with 6 satellites. The loss at 51_000 and the
        // return at 52_000 change nothing. The cell return at 60_000 closes the record.
        assertEquals(listOf("e1", 5, 7L, 50_000L, 6, 60_000L, 0.5),
            listOf("evidenceId", "satellitesBefore", "satDropSec", "fixRecoveredAt", "satellitesAfter", "cellRecoveredAt", "battery").map { e[it] })
        assertNull(opens.last())
    }

    @Test
    fun aRestoredRecordTakesTheFixReturnAndEndTripClosesItAndIgnoresWhatFollows() {
        // The restored map carries an unknown key. The record emitted later has exactly the KEYS
        // set, so that key is dropped and any missing keys are present.
        detector.restore(mapOf("evidenceId" to "old", "cellLostAt" to 1_000, "fixLostAt" to 2_000, "junk" to 1))
        detector.onSatellites(5, 30.0, 3_000)
        // endTrip closes the restored record while the cell is still lost, leaving cellRecoveredAt
        // null. The loss replayed afterwards would otherwise open, but it adds no record.
        detector.endTrip()
        lose(4_000, 5_000, 5_000, detector)
        val e = evidence.single()
        assertEquals(JammerDetector.KEYS.toSet(), e.keys)
        assertEquals(listOf("old", 3_000L, null, 0.5), listOf("evidenceId", "fixRecoveredAt", "cellRecoveredAt", "battery").map { e[it] })
        assertFalse(detector.open)
        assertNull(opens.last())
    }
}
