/*
 * Checks NetworkFormat's pure rules. type turns a radio generation and an out-of-service flag into
 * a label. toMap bounds dBm, level and cell id, and replaces a malformed operator code with its
 * fallback argument.
 */
package com.lorvitro.kashmir.network

import com.lorvitro.kashmir.network.NetworkFormat.Generation
import org.junit.Assert.assertEquals
import org.junit.Test

class NetworkFormatTest {
    private val keys = listOf("mccmnc", "type", "dbm", "level", "cellId", "at")
    /**
     * Reads the map in a fixed key order so each case compares as one list. The fallback operator
     * "310260", LTE and time 0 are the same for every case.
     */
    private fun map(mccmnc: String?, out: Boolean, dbm: Int, level: Int, cellId: Long) =
        NetworkFormat.toMap(mccmnc, "310260", Generation.LTE, out, dbm, level, cellId, 0).let { m -> keys.map { m[it] } }

    @Test
    fun typeLetsOutOfServiceWinAndCallsUnmappedGenerationsUnknown() {
        assertEquals("none", NetworkFormat.type(Generation.NR, true))
        // TDSCDMA is reported as UMTS, while CDMA, OTHER and null all fall to unknown.
        assertEquals(listOf("UMTS", "unknown", "unknown", "unknown"),
            listOf(Generation.TDSCDMA, Generation.CDMA, Generation.OTHER, null).map { NetworkFormat.type(it, false) })
    }

    @Test
    fun toMapKeepsValuesInTheirBoundsAndFallsBackToTheLastValidOperator() {
        // The lower edges are kept: -150 dBm, level 4, cell id 0 as the string "0", and time 0 as
        // an ISO UTC string.
        assertEquals(listOf("334020", "LTE", -150, 4, "0", "1970-01-01T00:00:00.000Z"), map("334020", false, -150, 4, 0))
        // dropLast(1) ignores the time. -151 dBm, level 5 and cell id 0x7fffffff are each out of
        // bounds, and a four-digit code gives way to "310260".
        assertEquals(listOf("310260", "LTE", null, null, null), map("3102", false, -151, 5, 0x7fff_ffff).dropLast(1))
        assertEquals(listOf("310260", "LTE", null, null, null), map("31026a", false, 1, -1, Long.MAX_VALUE).dropLast(1))
        assertEquals(listOf("310260", "LTE", 0, 0, null), map("3102601", false, 0, 0, -1).dropLast(1))
        // Out of service wins: type none, dBm dropped, level forced to 0 and cell id dropped,
        // while the operator is kept.
        assertEquals(listOf("334020", "none", null, 0, null), map("334020", true, -90, 3, 7).dropLast(1))
    }
}
