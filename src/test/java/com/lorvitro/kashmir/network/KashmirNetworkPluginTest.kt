/*
 * Robolectric tests for the "kashmir_network" Flutter channel served by MainActivity. "current"
 * maps telephony state to a map of operator, network type, signal, level, cell id and timestamp.
 * The "changes" stream emits on signal and service updates. "pendingEvidence" and "ackEvidence"
 * read and trim the stored evidence queue. The shadowed TelephonyManager is set before each call,
 * and results are read back through the Dart executor of an activity built once per test instance.
 */
package com.lorvitro.kashmir.network

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.os.Looper
import android.telephony.CellSignalStrength
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import com.lorvitro.kashmir.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthGsmBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.CellSignalStrengthNrBuilder
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder
import org.robolectric.shadows.ServiceStateBuilder
import org.robolectric.shadows.SignalStrengthBuilder

@RunWith(RobolectricTestRunner::class)
class KashmirNetworkPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
    private val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor

    /**
     * Returns the map reported by "current", or null when the plugin answers with null.
     */
    private fun current() = dart.invokeMethod("kashmir_network", "current", null) as Map<*, *>?
    private fun signal(s: CellSignalStrength) = telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(listOf(s)).build())
    private fun service(state: Int) = telephony.setServiceState(ServiceStateBuilder.newBuilder().setVoiceRegState(state).build())
    private fun lte() = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-97).build()

    @Test
    fun currentMapsEachGenerationKeepsTheLastOperatorAndGivesTheCellOnlyWithFineLocation() {
        telephony.setNetworkOperator("334020")
        // A registered LTE cell with cell identity 4242. It is reported only once fine location is
        // granted.
        telephony.setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder().setRegistered(true)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(4242).build()).build()))
        // Each generation maps to a type label: NR to "NR", WCDMA to "UMTS", and GSM to "EDGE".
        mapOf(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-90).build() to "NR",
            CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-90).build() to "UMTS",
            CellSignalStrengthGsmBuilder.newBuilder().setRssi(-80).build() to "EDGE").forEach { (s, type) ->
            signal(s)
            assertEquals(type, current()!!["type"])
        }
        // Without fine location, cellId is null. After the grant it reads "4242", as a string.
        assertNull(current()!!["cellId"])
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        assertEquals("4242", current()!!["cellId"])
        // The timestamp is ISO-8601 in UTC with milliseconds, for example
        // 2024-01-01T00:00:00.000Z.
        assertTrue((current()!!["at"] as String).matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))

        // With an empty operator, mccmnc keeps the last code seen, type is "none", dbm and cellId
        // are null, and level is 0, even though permission is now granted.
        telephony.setNetworkOperator("")
        val lost = current()!!
        assertEquals(listOf("334020", "none", null, 0, null), listOf("mccmnc", "type", "dbm", "level", "cellId").map { lost[it] })
    }

    @Test
    fun currentIsNullWhenTheTelephonyManagerFails() {
        // Replaces the telephony service with one whose signal read throws SecurityException.
        // "current" must then answer null instead of failing.
        shadowOf(app).setSystemService(Context.TELEPHONY_SERVICE, object : TelephonyManager(app) {
            override fun getSignalStrength(): SignalStrength = throw SecurityException("denied")
        })
        assertNull(current())
    }

    @Test
    fun changesEmitOnSignalAndServiceKeepOutOfServiceUntilItReturnsAndFollowTheLatestListenUntilCancel() {
        telephony.setNetworkOperator("334020")
        service(ServiceState.STATE_IN_SERVICE)
        signal(lte())
        val first = mutableListOf<String>()
        dart.listen("kashmir_network/changes", null) { first += (it as Map<*, *>)["type"] as String }
        // The signal update sent while out of service still reports "none". Only the return to
        // service brings back "LTE".
        signal(lte())
        service(ServiceState.STATE_OUT_OF_SERVICE)
        signal(lte())
        service(ServiceState.STATE_IN_SERVICE)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("LTE", "LTE", "none", "none", "LTE"), first)

        val second = mutableListOf<String>()
        // A second listen takes over the stream: the first list stays at five entries from here
        // on.
        dart.listen("kashmir_network/changes", null) { second += (it as Map<*, *>)["type"] as String }
        signal(lte())
        service(ServiceState.STATE_OUT_OF_SERVICE)
        // After cancel, neither the service change nor the signal update reaches either list.
        // "current" still reads the LTE state from telephony.
        dart.cancel("kashmir_network/changes", null)
        service(ServiceState.STATE_IN_SERVICE)
        signal(lte())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5, first.size)
        assertEquals(listOf("LTE", "LTE", "none"), second)
        assertEquals(listOf("LTE", -97), listOf("type", "dbm").map { current()!![it] })
    }

    @Test
    fun pendingEvidenceIsReadAndAckedByIdAndOtherMethodsAreNotImplemented() {
        // Seeds the stored queue with two records from trip "a", with ids e1 and e2.
        app.getSharedPreferences("kashmir_network", Context.MODE_PRIVATE).edit().putString("pendingJammerEvidence",
            """[{"tripId":"a","evidence":{"evidenceId":"e1"}},{"tripId":"a","evidence":{"evidenceId":"e2"}}]""").commit()
        assertTrue((dart.invokeMethod("kashmir_network", "pendingEvidence", null) as String).contains("e1"))
        dart.invokeMethod("kashmir_network", "ackEvidence", mapOf("evidenceId" to "e1"))
        // Acks by evidenceId: e1 is removed. An ack without arguments removes nothing, which
        // leaves exactly e2.
        dart.invokeMethod("kashmir_network", "ackEvidence", null)
        assertEquals("""[{"tripId":"a","evidence":{"evidenceId":"e2"}}]""", dart.invokeMethod("kashmir_network", "pendingEvidence", null))
        // An unknown method name surfaces as UnsupportedOperationException.
        assertThrows(UnsupportedOperationException::class.java) { dart.invokeMethod("kashmir_network", "reboot", null) }
    }
}
