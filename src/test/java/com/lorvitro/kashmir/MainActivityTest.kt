/*
 * A Robolectric test that starts MainActivity and calls "current" on the "kashmir_network" channel
 * through the activity's Flutter engine. It then checks that the returned map reports the operator
 * and signal that were set on the shadowed TelephonyManager before the activity was built.
 */
package com.lorvitro.kashmir

import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.SignalStrengthBuilder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startedActivityAnswersCurrentWithTheOperatorAndSignalOfTheTelephonyManager() {
        val telephony = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java))
        // The operator code must come back unchanged as mccmnc.
        telephony.setNetworkOperator("334020")
        // A single LTE signal strength with RSRP -97 should report type "LTE" and dbm -97.
        telephony.setSignalStrength(
            SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                listOf(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-97).build()),
            ).build(),
        )

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val network = activity.flutterEngine.dartExecutor.invokeMethod("kashmir_network", "current", null) as Map<*, *>

        assertEquals("334020", network["mccmnc"])
        assertEquals("LTE", network["type"])
        assertEquals(-97, network["dbm"])
    }
}
