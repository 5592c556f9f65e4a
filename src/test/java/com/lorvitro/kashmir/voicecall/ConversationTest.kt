/*
 * Tests the voice-call conversation in two ways. The first two tests run the whole service through
 * CallHost. There the answered call speaks the intro and question, writes each final transcript as
 * a pending request document named after the call and turn, speaks the reply written into it, and
 * ends with a report document. The rest build VoiceCallConversation directly on fakes inside
 * runTest, where delay uses virtual time, so the timestamps in lines show when fillers, closes and
 * repeats happen. The heard queue supplies one Heard per listen, and the reply lambda answers each
 * transcript turn.
 */
package com.lorvitro.kashmir.voicecall

import com.google.firebase.Timestamp
import com.lorvitro.kashmir.voicecall.CallHost.document
import com.lorvitro.kashmir.voicecall.CallHost.idle
import com.lorvitro.kashmir.voicecall.CallHost.recognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.lorvitro.kashmir.voicecall.VoiceCallConversation.Companion.FILLER
import com.lorvitro.kashmir.voicecall.VoiceCallConversation.Companion.GIVE_UP
import com.lorvitro.kashmir.voicecall.VoiceCallConversation.Companion.INTRO
import com.lorvitro.kashmir.voicecall.VoiceCallConversation.Companion.NO_MICROPHONE
import com.lorvitro.kashmir.voicecall.VoiceCallConversation.Companion.NO_REPLY
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest

@RunWith(RobolectricTestRunner::class)
class ConversationTest {
    @Test
    fun answeredCallAsksHearsReportsAndEndsCompletedOnConfirm() {
        CallHost.setUp("op5", BackendConfig.Config(false, "", 0, 0))
        CallHost.ringAndAnswer("call5", "trip5")
        // One second of looper time lets the intro and question be spoken and the first listen
        // start.
        idle(1000)
        val ask = VoiceCallConversation.defaultQuestion("stoppedQuestion")
        assertEquals(listOf(VoiceCallConversation.INTRO, ask), CallHost.spoken())

        recognizer().triggerOnPartialResults(CallHost.words("me de"))
        idle()
        // Partial results appear on the shared call state before the final result.
        assertEquals("me de", VoiceCallState.call.value!!.partial)
        recognizer().triggerOnResults(CallHost.words("me detuve a comer"))
        idle()
        // The operator's first answer follows the two spoken lines, so its request id is the call
        // id plus -t3.
        val line = document("op5", "call5-t3")!!
        assertEquals("reportCallTranscript", line["type"])
        assertEquals("pending", line["status"])
        assertEquals("op5", line["uid"])
        assertTrue(line["createdAt"] is Timestamp)
        assertEquals("me detuve a comer", (line["data"] as Map<*, *>)["text"])

        // A confirm reply is spoken, and the call ends answered with end reason completed.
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
        // Firestore hands whole numbers back as Long, hence the cast.
        assertTrue((data["usage"] as Map<*, *>)["ttsChars"] as Long > 0)
    }

    @Test
    fun nextCallOnTheSameServiceStartsUnmutedAndReportsItsOwnUsage() {
        CallHost.setUp("op6", BackendConfig.Config(false, "", 0, 0))
        val service = CallHost.ringAndAnswer("call6a", "trip6")
        idle(1000)
        recognizer().triggerOnResults(CallHost.words("me detuve a comer"))
        idle()
        // The first call is muted before it ends. The next call on the same service must not start
        // muted.
        VoiceCallService.send(CallHost.app, VoiceCallService.ACTION_MUTE, mapOf(VoiceCallService.EXTRA_ON to true))
        service.withIntent(shadowOf(CallHost.app).nextStartedService).startCommand(0, 2)
        CallHost.reply("op6", "call6a-t3", "confirm", "Gracias, buen viaje")
        idle(1000)
        assertEquals(VoiceCall.Status.ENDED, VoiceCallState.call.value!!.status)

        CallHost.ringAndAnswer("call6b", "trip6", service)
        idle(1000)
        // listening, not waiting on mute, shows the new call starts unmuted.
        assertEquals("listening", VoiceCallState.call.value!!.phase)
        VoiceCallService.send(CallHost.app, VoiceCallService.ACTION_HANG_UP)
        service.withIntent(shadowOf(CallHost.app).nextStartedService).startCommand(0, 3)
        idle()
        // The second report's ttsChars must equal only this call's agent text, with nothing
        // carried over from the first call.
        val asked = VoiceCallState.call.value!!.turns.filter { it.who == "agent" }.sumOf { it.text.length }
        assertEquals(asked.toLong(), ((document("op6", "call6b-report")!!["data"] as Map<*, *>)["usage"] as Map<*, *>)["ttsChars"])
    }

    /** Runs a conversation on fakes; [lines] gets "ms text" for each spoken line and "ms listen" for each listen. */
    private val lines = mutableListOf<String>()

    /**
     * Builds a conversation for purpose stoppedQuestion with question Q. The fake speaker and
     * listener only log the virtual time, and each listen takes the next Heard, so a listen beyond
     * the queue throws. Every timed wait inside the conversation runs in TestScope's virtual
     * clock.
     */
    private suspend fun TestScope.talk(
        vararg heard: Heard,
        canListen: Boolean = true,
        online: Boolean = true,
        muted: MutableStateFlow<Boolean> = MutableStateFlow(false),
        reply: suspend (Turn) -> Reply?,
    ): ConversationResult {
        // lines is shared by every talk in a test, so each run starts it empty.
        lines.clear()
        val queue = ArrayDeque(heard.toList())
        return VoiceCallConversation(
            "stoppedQuestion", "Q",
            speaker = object : CallSpeaker { override suspend fun speak(text: String) { lines += "$currentTime $text" } },
            listener = object : CallListener {
                override suspend fun listen(onPartial: (String) -> Unit): Heard = queue.removeFirst().also { lines += "$currentTime listen" }
            },
            replies = object : ReplySource { override suspend fun await(turn: Turn) = reply(turn) },
            canListen = { canListen }, isOnline = { online }, muted = muted, now = { currentTime }, onEvent = {},
        ).run()
    }

    @Test
    fun retryAsksAgainAndEndSpeaksItsCloseWithoutFiller() = runTest {
        // retry speaks its text and listens again. end speaks its close and the call ends
        // unintelligible, with both heard texts joined in the transcript. The replies return at
        // once, so no filler is spoken.
        val result = talk(Heard("parado"), Heard("comiendo")) { if (it.text == "parado") Reply("retry", "Repite") else Reply("end", "Adios") }
        assertEquals(listOf("0 $INTRO", "0 Q", "0 listen", "0 Repite", "0 listen", "0 Adios"), lines)
        assertEquals("unintelligible", result.outcome)
        assertEquals("parado comiendo", result.transcript)
    }

    @Test
    fun slowReplyGetsFillerAt2sAndNoneClosesAt10sWithNetworkLostWhenOffline() = runTest {
        // A reply that takes 3000 ms gets the filler at 2000 and is spoken at 3000. drop(3) skips
        // the intro, question and listen.
        val late = talk(Heard("parado")) { delay(3000); Reply("confirm", "Ok") }
        assertEquals(listOf("2000 $FILLER", "3000 Ok"), lines.drop(3))
        assertEquals("answered", late.outcome)
        // Offline with no reply at all, the filler comes at 5000 and NO_REPLY at 13000. The
        // outcome stays answered and networkLost is set. Online, the same silence leaves
        // networkLost clear.
        val none = talk(Heard("parado"), online = false) { awaitCancellation() }
        assertEquals(listOf("5000 $FILLER", "13000 $NO_REPLY"), lines.drop(3))
        assertEquals("answered", none.outcome)
        assertTrue(none.networkLost)
        assertFalse(talk(Heard("parado")) { awaitCancellation() }.networkLost)
    }

    @Test
    fun missesGiveUpAfterTwoButInterruptsAndMuteOnlyWait() = runTest {
        // A network error with no text and a blank text count as two misses. The question is
        // repeated once, then GIVE_UP is spoken, and the network error sets networkLost. The reply
        // lambda throws if reached, so no turn is sent.
        val silent = talk(Heard(null, error = "network"), Heard(" ")) { error("no turn") }
        assertEquals(listOf("0 $INTRO", "0 Q", "0 listen", "0 Q", "0 listen", "0 $GIVE_UP"), lines)
        assertEquals("unintelligible", silent.outcome)
        assertTrue(silent.networkLost)

        // When listening is not allowed, NO_MICROPHONE follows the question and no listen happens.
        val deaf = talk(canListen = false) { error("no turn") }
        assertEquals(listOf("0 $INTRO", "0 Q", "0 $NO_MICROPHONE"), lines)
        assertEquals("unintelligible", deaf.outcome)

        val muted = MutableStateFlow(true)
        // Mute lifts at 5000 ms of virtual time.
        launch { delay(5000); muted.value = false }
        val heard = talk(Heard(null, interrupted = true), Heard(null), Heard("ya"), muted = muted) { Reply("confirm", "Ok") }
        // The first listen waits for unmute, so it starts at 5000. An interrupted listen is
        // retried without repeating the question, while an empty one repeats Q. The first
        // transcript is stamped 5000.
        assertEquals(listOf("5000 listen", "5000 listen", "5000 Q", "5000 listen", "5000 Ok"), lines.drop(2))
        assertEquals("answered", heard.outcome)
        assertEquals(5000L, heard.firstTranscriptAt)
    }
}
