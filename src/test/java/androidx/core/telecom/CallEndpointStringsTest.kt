package androidx.core.telecom

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The ids R.java holds must be the ones public.xml pins the app's callendpoint strings to. */
@RunWith(RobolectricTestRunner::class)
class CallEndpointStringsTest {
    @Test
    fun callEndpointIdsResolveToTheAppStrings() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("Earpiece", app.getString(R.string.callendpoint_name_earpiece))
        assertEquals("Speaker", app.getString(R.string.callendpoint_name_speaker))
        assertEquals("Wired headset", app.getString(R.string.callendpoint_name_wiredheadset))
    }
}
