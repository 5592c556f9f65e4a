/*
 * Robolectric tests for the one-shot location calls on BGGeo: getCurrentPosition, getLastLocation,
 * watchPosition, setOdometer and resetOdometer. Fixes come from the shadowed location manager,
 * either as last-known values or through deliver. Whether a call persists is checked through the
 * record count of DataStore. Failures are expected as exceptions whose message names the call and
 * the TSLocationManager error code.
 */
package com.dorbefen.locationmanager.kotlin

import android.location.LocationManager.GPS_PROVIDER
import com.dorbefen.locationmanager.data.DataStore
import com.dorbefen.locationmanager.location.TSLocationManager
import kotlinx.coroutines.async
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BGGeoLocationTest {
    /**
     * Counts the records in the persisted store, so the persist flag can be checked.
     */
    private fun stored() = DataStore.getInstance(app()).count

    @Test fun currentPositionResolvesWithTheFixAndExtras() = runTest {
        grant(); providers(true)
        val bg = readyBg()
        // The request starts in a child coroutine. runCurrent runs it until it suspends waiting
        // for a fix, and only then is the fix delivered.
        val position = async { bg.getCurrentPosition(samples = 1, persist = false, extras = mapOf("trip" to "t1")) }
        runCurrent()
        deliver(fix(1.0, 2.0))
        val event = position.await()
        assertEquals(2.0, event.location.longitude, 0.0)
        assertEquals(mapOf("trip" to "t1"), event.extras)
        // With persist=false and one sample, nothing is written to the store.
        assertEquals(0, stored())
    }

    @Test fun currentPositionFailsWithTheCodeWhenNoProviderIsOn() = runTest {
        grant(); providers(false)
        val error = runCatching { readyBg().getCurrentPosition() }.exceptionOrNull()
        // The failure message follows the pattern "current-position failure: <code>", here the
        // no-provider code, because both providers were turned off.
        assertEquals("current-position failure: ${TSLocationManager.ERROR_NO_PROVIDER}", error?.message)
    }

    @Test fun lastLocationIsStoredOnlyWithPersist() = runTest {
        grant()
        val bg = readyBg()
        lm().setLastKnownLocation(GPS_PROVIDER, fix(3.0, 4.0))
        assertEquals(3.0, bg.getLastLocation()!!.location.latitude, 0.0)
        assertEquals(0, stored())
        // By default getLastLocation stores nothing. With persist=true, one record is written.
        bg.getLastLocation(persist = true)
        assertEquals(1, stored())
    }

    @Test fun lastLocationIsNullWhenNoneIsKnown() = runTest {
        grant()
        assertNull(readyBg().getLastLocation())
    }

    @Test fun watchDeliversUntilItsSubscriptionCloses() = runTest {
        grant(); providers(true)
        val seen = mutableListOf<Double>()
        val watch = readyBg().watchPosition(success = { seen += it.location.latitude }, failure = { fail("code $it") })
        val t = System.currentTimeMillis()
        // The two fixes are 1000 ms apart and both are seen. The fix after close is not.
        deliver(fix(1.0, 0.0, t)); deliver(fix(2.0, 0.0, t + 1000))
        watch.close()
        deliver(fix(3.0, 0.0, t + 2000))
        assertEquals(listOf(1.0, 2.0), seen)
    }

    @Test fun setOdometerReportsTheValueAndResetZeroesIt() = runTest {
        grant()
        val bg = readyBg()
        lm().setLastKnownLocation(GPS_PROVIDER, fix(1.0, 1.0))
        // setOdometer needs a known location, set just above. It returns an event carrying the new
        // value, and getState reports the same value.
        assertEquals(1234.5, bg.setOdometer(1234.5).odometer, 0.0)
        assertEquals(1234.5, bg.getState().odometer, 0.0)
        assertEquals(0.0, bg.resetOdometer().odometer, 0.0)
        assertEquals(0.0, bg.getState().odometer, 0.0)
    }

    @Test fun setOdometerFailsWithoutAnyLocation() = runTest {
        grant()
        val error = runCatching { readyBg().setOdometer(10.0) }.exceptionOrNull()
        // No last-known fix exists, so setOdometer fails with the no-location code.
        assertEquals("set-odometer failure: ${TSLocationManager.ERROR_NO_LOCATION}", error?.message)
    }
}
