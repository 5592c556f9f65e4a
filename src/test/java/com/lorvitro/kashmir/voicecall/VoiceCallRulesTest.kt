/*
 * Checks two rule sets. One is how VoiceCall.fromPush parses, clamps and defaults push fields. The
 * other is the route labels and missed-call texts VoiceCallService shows.
 */
package com.lorvitro.kashmir.voicecall

import android.os.ParcelUuid
import androidx.core.telecom.CallEndpointCompat
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceCallRulesTest {
    @Test
    fun fromPushClampsRingSecAndDefaultsWhatThePushLacks() {
        // Builds a push holding only ringSec, or nothing when the value is null.
        fun ringSec(value: String?) = VoiceCall.fromPush(listOfNotNull(value?.let { "ringSec" to it }).toMap(), 0).ringSec
        // Values clamp into 10..120. A missing, non-numeric, fractional or Int-overflowing value
        // becomes 45.
        assertEquals(listOf(10, 10, 30, 120, 120, 45, 45, 45, 45),
            listOf("5", "10", "30", "120", "300", "abc", "4.5", "9999999999", null).map(::ringSec))
        // A blank callerName becomes Central and an unparsable sentAt becomes null, while
        // receivedAt is parsed. Missing ids become empty strings, ringAt takes the second
        // argument, and a new call rings.
        val call = VoiceCall.fromPush(mapOf("callerName" to " ", "sentAt" to "x", "receivedAt" to "12"), 7)
        assertEquals(listOf("Central", null, 12L, "", "", 7L, VoiceCall.Status.RINGING),
            listOf(call.callerName, call.sentAt, call.receivedAt, call.callId, call.tripNumber, call.ringAt, call.status))
    }

    @Test
    fun routeLabelsAndMissedCallTexts() {
        fun label(type: Int, name: String = "x") = VoiceCallService.routeLabel(CallEndpointCompat(name, type, ParcelUuid(UUID.randomUUID())))
        // Streaming endpoints show their own name (Coche), and the other types get fixed labels.
        assertEquals(listOf("Teléfono", VoiceCallService.ROUTE_BLUETOOTH, "Audífonos", "Altavoz", "Coche"),
            listOf(label(CallEndpointCompat.TYPE_EARPIECE), label(CallEndpointCompat.TYPE_BLUETOOTH),
                label(CallEndpointCompat.TYPE_WIRED_HEADSET), label(CallEndpointCompat.TYPE_SPEAKER),
                label(CallEndpointCompat.TYPE_STREAMING, "Coche")))
        // Empty and unknown purposes share the generic text.
        assertEquals(listOf("Te detuviste fuera de la ruta. Toca para responder.", "Saliste de la ruta. Toca para responder.",
            "Toca para responder.", "Toca para responder."),
            listOf("combinedQuestion", "offRouteQuestion", "", "other").map(VoiceCallService::missedText))
    }
}
