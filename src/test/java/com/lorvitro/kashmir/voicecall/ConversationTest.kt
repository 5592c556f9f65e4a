package com.lorvitro.kashmir.voicecall

import com.google.firebase.Timestamp
import com.lorvitro.kashmir.voicecall.CallHost.document
import com.lorvitro.kashmir.voicecall.CallHost.idle
import com.lorvitro.kashmir.voicecall.CallHost.recognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationTest {
    @Test
    fun answeredCallAsksHearsReportsAndEndsCompletedOnConfirm() {
        CallHost.setUp("op5", BackendConfig.Config(false, "", 0, 0))
        CallHost.ringAndAnswer("call5", "trip5")
        idle(1000)
        val ask = VoiceCallConversation.defaultQuestion("stoppedQuestion")
        assertEquals(listOf(VoiceCallConversation.INTRO, ask), CallHost.spoken())

        recognizer().triggerOnPartialResults(CallHost.words("me de"))
        idle()
        assertEquals("me de", VoiceCallState.call.value!!.partial)
        recognizer().triggerOnResults(CallHost.words("me detuve a comer"))
        idle()
        val line = document("op5", "call5-t3")!!
        assertEquals("reportCallTranscript", line["type"])
        assertEquals("pending", line["status"])
        assertEquals("op5", line["uid"])
        assertTrue(line["createdAt"] is Timestamp)
        assertEquals("me detuve a comer", (line["data"] as Map<*, *>)["text"])

        CallHost.reply("op5", "call5-t3", "confirm", "Gracias, buen viaje")
        idle(1000)
        assertEquals("Gracias, buen viaje", CallHost.spoken().last())
        val call = VoiceCallState.call.value!!
        assertEquals(VoiceCall.Status.ENDED, call.status)
        assertEquals("answered", call.outcome)
        assertEquals("completed", call.endReason)
        assertNotNull(call.appLatencyMs)
        val report = document("op5", "call5-report")!!
        assertEquals("reportCall", report["type"])
        assertEquals("pending", report["status"])
        assertTrue(report["createdAt"] is Timestamp)
        val data = report["data"] as Map<*, *>
        assertEquals("answered", data["outcome"])
        assertEquals(call.appLatencyMs, data["appLatencyMs"])
        assertTrue((data["usage"] as Map<*, *>)["ttsChars"] as Long > 0)
    }
}
