/*
 * Checks CallReports' pure rules for a call's final outcome and its report payload. It also checks
 * that CallReportSender writes a request document only when a config is saved and an operator is
 * signed in. reportData falls back to estimates when there is no conversation result and drops
 * latencies outside 0 to 600000 ms.
 */
package com.lorvitro.kashmir.voicecall

import com.google.firebase.auth.FirebaseAuth
import com.lorvitro.kashmir.voicecall.CallReports.endOutcome
import com.lorvitro.kashmir.voicecall.CallReports.reportData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallReportsTest {
    @Test
    fun endOutcomeKeepsTheConversationsElseFollowsTheEndReason() {
        // A conversation outcome, when present, wins over any end reason.
        assertEquals("answered", endOutcome("answered", "declined", true))
        assertEquals("declined", endOutcome(null, "declined", false))
        // Without one, buttons maps to switchedToButtons. A hang-up is unintelligible with the
        // last flag set and noAnswer with it clear, and declined stays declined.
        assertEquals("switchedToButtons", endOutcome(null, "buttons", true))
        assertEquals("unintelligible", endOutcome(null, "hungUp", true))
        assertEquals("noAnswer", endOutcome(null, "hungUp", false))
    }

    @Test
    fun reportDataFallsBackEstimatesAndBoundsItsFigures() {
        val call = VoiceCall.fromPush(mapOf("callId" to "r1"), 0).copy(
            turns = listOf(Turn(1, "agent", "Hola", 0), Turn(2, "operator", "bien", 0), Turn(3, "agent", "Adios", 0)),
            appLatencyMs = 600_001,
        )
        // With no result, the level falls back to deviceSpeech. ttsChars is estimated from the
        // agent turns (Hola 4 + Adios 5 = 9), sttSeconds is 0.0, and 600001 ms of latency is
        // dropped.
        val estimated = reportData(call, null)
        assertEquals("deviceSpeech", estimated["level"])
        assertEquals(mapOf("ttsChars" to 9, "sttSeconds" to 0.0), (estimated["usage"] as Map<*, *>).filterKeys { it == "ttsChars" || it == "sttSeconds" })
        assertNull(estimated["appLatencyMs"])
        // A negative latency is dropped too.
        assertNull(reportData(call.copy(appLatencyMs = -1), null)["appLatencyMs"])

        val used = ConversationResult("answered", null, "bien", ttsChars = 3, sttMillis = 2500, firstTranscriptAt = 1)
        // With a result, its ttsChars is used and sttMillis 2500 becomes 2.5 seconds. The level
        // comes from level, and exactly 600000 ms is kept as a Long.
        val measured = reportData(call.copy(level = "live", appLatencyMs = 600_000), used)
        assertEquals("live", measured["level"])
        // levelUsed, when set, wins over level.
        assertEquals("cloud", reportData(call.copy(level = "live", levelUsed = "cloud"), used)["level"])
        assertEquals(3, (measured["usage"] as Map<*, *>)["ttsChars"])
        assertEquals(2.5, (measured["usage"] as Map<*, *>)["sttSeconds"])
        assertEquals(600_000L, measured["appLatencyMs"])
    }

    @Test
    fun nothingIsSentWithoutConfigOrSignedInOperator() {
        val app = RuntimeEnvironment.getApplication()
        FirebaseAuth.getInstance().signIn("op10")
        // No config has been saved yet, so nothing is written even though an operator is signed
        // in.
        CallReportSender(app).send("reportCall", "noconfig", mapOf("a" to 1))
        assertNull(CallHost.document("op10", "noconfig"))
        // A config exists but nobody is signed in, so again nothing is written.
        BackendConfig.save(app, BackendConfig.Config(false, "", 0, 0))
        FirebaseAuth.getInstance().signOut()
        CallReportSender(app).send("reportCall", "nouser", mapOf("a" to 1))
        assertNull(CallHost.document("op10", "nouser"))
        FirebaseAuth.getInstance().signIn("op10")
        // With both present, the request is stored under the given id with type reportCall.
        CallReportSender(app).send("reportCall", "sent", mapOf("a" to 1))
        assertEquals("reportCall", CallHost.document("op10", "sent")!!["type"])
    }
}
