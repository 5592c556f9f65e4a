/*
 * Drives VoiceCallService through Robolectric as the system would. Push broadcasts go to the
 * receiver, which starts the service, and notification or screen actions arrive as further start
 * commands. The paused main looper is advanced by hand to fire ring timeouts and retries. Each
 * test reads back the shared VoiceCallState call, the posted notifications and whether the service
 * stopped itself. reset clears the global state before every test and tracks trip T1, so push's
 * defaults are accepted unless a test overrides them. A small CallControlScope class lets the
 * route tests set telecom endpoints directly and see which ones the service requests.
 */
package com.lorvitro.kashmir.voicecall

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.os.ParcelUuid
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.telecom.DisconnectCause
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.lifecycle.lifecycleScope
import com.lorvitro.kashmir.MainActivity
import com.lorvitro.kashmir.voicecall.VoiceCall.Status.ACTIVE
import com.lorvitro.kashmir.voicecall.VoiceCall.Status.ENDED
import com.lorvitro.kashmir.voicecall.VoiceCall.Status.RINGING
import com.lorvitro.kashmir.voicecall.VoiceCallService.Companion.ACTION_ANSWER
import com.lorvitro.kashmir.voicecall.VoiceCallService.Companion.ACTION_DECLINE
import com.lorvitro.kashmir.voicecall.VoiceCallService.Companion.ACTION_HANG_UP
import com.lorvitro.kashmir.voicecall.VoiceCallService.Companion.ACTION_MUTE
import com.lorvitro.kashmir.voicecall.VoiceCallService.Companion.ACTION_SPEAKER
import com.lorvitro.kashmir.voicecall.VoiceCallService.Companion.EXTRA_ON
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

private typealias Svc = ServiceController<VoiceCallService>

@RunWith(RobolectricTestRunner::class)
class VoiceCallServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    // A getter, so each read sees the notifications posted by then.
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    // Throws if no call is set, so each use also asserts that a call exists.
    private val call get() = VoiceCallState.call.value!!
    private val ringing = "voiceCallRinging"

    @Before
    fun reset() {
        // VoiceCallState is process-wide, so each test starts with no call, its seen set cleared
        // and over-lock lowered.
        VoiceCallState.set(null)
        VoiceCallState.seen.clear()
        VoiceCallState.setOverLock(false)
        VoiceCallPushReceiver.setTrackedTripId(app, "T1")
    }

    // Sends a push with default fields overridden by more. It returns the service intent the
    // receiver started, or null when the push was ignored.
    private fun push(id: String, vararg more: Pair<String, String>): Intent? {
        val push = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
        (mapOf("kind" to "voiceCall", "callId" to id, "tripId" to "T1", "tripNumber" to "77", "callerName" to "Ana",
            "purpose" to "stoppedQuestion", "speech" to "¿Ya cargaste?", "ringSec" to "30", "sentAt" to "1000") + more)
            .forEach { (k, v) -> push.putExtra(k, v) }
        app.sendBroadcast(push)
        looper.idle()
        return shadowOf(app).nextStartedService
    }

    // Builds a new service from the pushed intent. Idling lets the ring setup run.
    private fun ring(id: String, vararg more: Pair<String, String>): Svc =
        Robolectric.buildService(VoiceCallService::class.java, push(id, *more)).create().startCommand(0, 1)
            .also { looper.idle() }

    // Delivers the intent as another start command to the same service instance and idles.
    private fun Svc.deliver(intent: Intent) = apply { withIntent(intent).startCommand(0, 2); looper.idle() }

    /** As the screens do it. */
    private fun Svc.send(action: String, vararg extras: Pair<String, Any>) =
        deliver(VoiceCallService.send(app, action, mapOf(*extras)).let { shadowOf(app).nextStartedService })

    // Takes the one notification on the channel, then its one action with that intent action, and
    // returns the intent its PendingIntent holds. It fails if either is missing or repeated.
    private fun action(channel: String, action: String): Intent = notes.single { it.channelId == channel }.actions
        .map { shadowOf(it.actionIntent).savedIntent }.single { it.action == action }

    // The speaker waits for text-to-speech init. This reports success and runs what was queued
    // behind it.
    private fun speak() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        looper.idle()
    }

    @Test
    fun pushForTheTrackedTripRingsAndOtherPushesAreIgnored() {
        // Nothing is tracked at first. The trip is then set through the kashmir_network channel on
        // MainActivity's Flutter engine, and the later ring shows that this tracks it.
        VoiceCallPushReceiver.setTrackedTripId(app, null)
        Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor
            .invokeMethod("kashmir_network", "setTrackedTrip", mapOf("tripId" to "T1"))
        val svc = ring("c1")
        with(call) {
            assertEquals(listOf("c1", "T1", "77", "Ana", "stoppedQuestion", "¿Ya cargaste?"),
                listOf(callId, tripId, tripNumber, callerName, purpose, speech))
            assertEquals(listOf(RINGING, 30, 1000L), listOf(status, ringSec, sentAt))
        }
        // The ringing notification uses the incoming CallStyle. The two action lookups fail if
        // answer or decline is missing.
        assertEquals(Notification.CallStyle.CALL_TYPE_INCOMING, notes.single().extras.getInt(Notification.EXTRA_CALL_TYPE))
        action(ringing, ACTION_ANSWER)
        action(ringing, ACTION_DECLINE)

        // A push of another kind, or for an untracked trip, starts no service.
        assertNull(push("x1", "kind" to "chat"))
        assertNull(push("x2", "tripId" to "T9"))
        // A second call while one is ringing leaves the first one current and ringing.
        svc.deliver(push("c2")!!)
        assertEquals(listOf("c1", RINGING), listOf(call.callId, call.status))
        svc.send(ACTION_DECLINE)
        // The same callId pushed again after it ended is not rung again. The call stays ended and
        // the new service stops itself.
        val again = ring("c1")
        assertEquals(listOf("c1", ENDED), listOf(call.callId, call.status))
        assertTrue(shadowOf(again.get()).isStoppedBySelf)
    }

    @Test
    fun unansweredCallEndsAsNoAnswerWithAMissedCallNotification() {
        val svc = ring("n1", "ringSec" to "10")
        // With ringSec 10, the call still rings at 9.9 s and has ended as noAnswer by 10.1 s.
        looper.idleFor(Duration.ofMillis(9_900))
        assertEquals(RINGING, call.status)
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(listOf(ENDED, "noAnswer", "noAnswer"), listOf(call.status, call.endReason, call.outcome))
        val missed = notes.single()
        assertEquals("voiceCallMissed", missed.channelId)
        // The missed notification names the caller and uses the stoppedQuestion text.
        assertEquals("Llamada perdida de Ana", missed.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Te detuviste. Toca para responder.", missed.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
    }

    @Test
    fun declineActionEndsTheCallDeclined() {
        // Declining ends the call, removes every notification and stops the service.
        val svc = ring("d1").deliver(action(ringing, ACTION_DECLINE))
        assertEquals(listOf(ENDED, "declined", "declined"), listOf(call.status, call.endReason, call.outcome))
        assertTrue(notes.isEmpty())
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
    }

    @Test
    fun answerFromTheNotificationOrTheScreenStartsTheConversation() {
        // Answering from the notification records notification as answeredVia. The ongoing
        // notification must then offer hang-up.
        val svc = ring("a1").deliver(action(ringing, ACTION_ANSWER))
        assertEquals(listOf(ACTIVE, "notification"), listOf(call.status, call.answeredVia))
        action("voiceCallOngoing", ACTION_HANG_UP)
        speak()
        assertEquals(listOf(VoiceCallConversation.INTRO, "¿Ya cargaste?"),
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList.take(2))
        // A second answer leaves answeredVia unchanged.
        svc.send(ACTION_ANSWER)
        assertEquals("notification", call.answeredVia)

        svc.send(ACTION_HANG_UP)
        // A fresh call answered through the send helper records screen.
        ring("a2").send(ACTION_ANSWER)
        assertEquals(listOf("a2", ACTIVE, "screen"), listOf(call.callId, call.status, call.answeredVia))
    }

    @Test
    fun hangUpActionEndsTheAnsweredCall() {
        val svc = ring("h1").deliver(action(ringing, ACTION_ANSWER)).deliver(action("voiceCallOngoing", ACTION_HANG_UP))
        // The outcome follows endOutcome with no conversation result and the flag set, which
        // CallReportsTest shows is unintelligible.
        assertEquals(listOf(ENDED, "hungUp", CallReports.endOutcome(null, "hungUp", true)),
            listOf(call.status, call.endReason, call.outcome))
        assertTrue(notes.isEmpty())
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
    }

    @Test
    fun muteCutsTheCurrentListenShort() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A resolvable recognition service lets the answered call reach the listening phase.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "rec"; name = "rec.Service" } })
        val svc = ring("m1").send(ACTION_ANSWER)
        speak()
        assertEquals("listening", call.phase)
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        fun heard(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        recognizer.triggerOnPartialResults(heard("ya"))
        assertEquals("ya", call.partial)

        // Muting clears the partial text. A result that arrives while muted adds no operator turn.
        svc.send(ACTION_MUTE, EXTRA_ON to true)
        assertTrue(call.muted)
        assertEquals("", call.partial)
        recognizer.triggerOnResults(heard("sí"))
        looper.idle()
        assertTrue(call.turns.none { it.who == "operator" })
        svc.send(ACTION_MUTE, EXTRA_ON to false)
        assertFalse(call.muted)
    }

    // A CallControlScope whose endpoint flows the test sets directly. Every operation succeeds,
    // and each requested endpoint change is recorded in asked.
    private class Telecom(scope: CoroutineScope) : CallControlScope, CoroutineScope by scope {
        val asked = mutableListOf<CallEndpointCompat>()
        override val availableEndpoints = MutableStateFlow(emptyList<CallEndpointCompat>())
        override val currentCallEndpoint = MutableStateFlow(endpoint("Tel", CallEndpointCompat.TYPE_EARPIECE))
        override val isMuted = flowOf(false)
        override fun getCallId() = ParcelUuid(UUID.randomUUID())
        override suspend fun setActive() = CallControlResult.Success()
        override suspend fun setInactive() = CallControlResult.Success()
        override suspend fun answer(callType: Int) = CallControlResult.Success()
        override suspend fun disconnect(disconnectCause: DisconnectCause) = CallControlResult.Success()
        override suspend fun requestEndpointChange(endpoint: CallEndpointCompat) =
            CallControlResult.Success().also { asked += endpoint }
    }

    @Test
    fun speakerAndLiveRouteGoThroughTelecomEndpoints() {
        val svc = ring("s1")
        val service = svc.get()
        // Starts the two collectors that copy telecom's endpoint flows into the service and the
        // call, both in the service's lifecycle scope.
        val telecom = Telecom(service.lifecycleScope)
        service.lifecycleScope.launch { telecom.observeAvailableEndpoints(service) }
        service.lifecycleScope.launch { telecom.observeCurrentCallEndpoint() }
        val speaker = endpoint("Altavoz", CallEndpointCompat.TYPE_SPEAKER)
        val truck = endpoint("JBL", CallEndpointCompat.TYPE_BLUETOOTH)
        telecom.availableEndpoints.value = listOf(telecom.currentCallEndpoint.value, speaker, truck)
        looper.idle()
        assertEquals(listOf(telecom.currentCallEndpoint.value, speaker, truck), service.endpoints)
        // The service receives the available endpoints. The current earpiece shows as Teléfono
        // with the speaker off.
        assertEquals(listOf("Teléfono", false), listOf(call.audioRoute, call.speakerOn))

        // The speaker action by itself leaves route and flag unchanged here. Both follow only the
        // current endpoint telecom reports.
        svc.send(ACTION_SPEAKER, EXTRA_ON to true)
        assertEquals(listOf("Teléfono", false), listOf(call.audioRoute, call.speakerOn))
        telecom.currentCallEndpoint.value = speaker
        looper.idle()
        assertEquals(listOf("Altavoz", true), listOf(call.audioRoute, call.speakerOn))
        telecom.currentCallEndpoint.value = truck
        looper.idle()
        // Bluetooth shows the fixed Bluetooth label rather than the device name JBL, and the
        // speaker flag drops.
        assertEquals(listOf(VoiceCallService.ROUTE_BLUETOOTH, false), listOf(call.audioRoute, call.speakerOn))
        // setSpeakerEndpoint requests the given speaker endpoint exactly once.
        runBlocking { setSpeakerEndpoint(telecom, speaker, true) }
        assertEquals(listOf(speaker), telecom.asked)
    }

    @Test
    fun telecomFailureIsRetriedOnceThenKeptAsTheCallErrorWhileRinging() {
        ring("t1")
        // The call error is still null at 499 ms and set with a telecom: prefix at 500 ms.
        looper.idleFor(Duration.ofMillis(499))
        assertNull(call.error)
        looper.idleFor(Duration.ofMillis(1))
        assertTrue(call.error!!.startsWith("telecom: "))
        looper.idleFor(Duration.ofSeconds(5))
        // Five seconds on, exactly two failures are logged, the first and one retry. The call
        // keeps ringing with only its ringing notification.
        assertEquals(2, ShadowLog.getLogsForTag("KashmirVoiceCall").count { it.msg.startsWith("telecom failed (") })
        assertEquals(RINGING, call.status)
        assertEquals(ringing, notes.single().channelId)
    }

    @Test
    fun overLockIsRaisedAfterAnAnsweredCallAndClearedByTheNextRing() {
        // The generation counter is process-wide, so it is compared with its value at the start.
        val generation = VoiceCallState.overLockGeneration
        // A declined call leaves over-lock down and the generation unchanged.
        ring("o1").send(ACTION_DECLINE)
        assertEquals(listOf(false, generation), listOf(VoiceCallState.overLock.value, VoiceCallState.overLockGeneration))
        // A call answered and then hung up raises over-lock and adds one to the generation.
        ring("o2").send(ACTION_ANSWER).send(ACTION_HANG_UP)
        assertEquals(listOf(true, generation + 1), listOf(VoiceCallState.overLock.value, VoiceCallState.overLockGeneration))
        // The next ring lowers it and keeps the generation.
        val next = ring("o3")
        assertEquals(listOf(false, generation + 1), listOf(VoiceCallState.overLock.value, VoiceCallState.overLockGeneration))
        // A hang-up with reason buttons raises over-lock again while the call is still ringing,
        // and the call ends switchedToButtons.
        next.send(ACTION_HANG_UP, VoiceCallService.EXTRA_REASON to "buttons")
        assertEquals(listOf(true, generation + 2), listOf(VoiceCallState.overLock.value, VoiceCallState.overLockGeneration))
        assertEquals("switchedToButtons", call.outcome)
    }

    @Test
    fun receiverStampsItsOwnReceivedAtAndIgnoresAPushWithoutTripWhenNothingIsTracked() {
        val before = System.currentTimeMillis()
        // The receiver replaces the push's receivedAt of 1 with its own clock.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val data = push("r1", "receivedAt" to "1")!!.getSerializableExtra(VoiceCallService.EXTRA_DATA) as Map<String, String>
        assertTrue(data.getValue("receivedAt").toLong() >= before)
        VoiceCallPushReceiver.setTrackedTripId(app, null)
        // A push with no tripId, handed straight to the receiver while nothing is tracked, starts
        // no service.
        val push = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("kind", "voiceCall").putExtra("callId", "r2")
        VoiceCallPushReceiver().onReceive(app, push)
        assertNull(shadowOf(app).nextStartedService)
    }
}

/**
 * Each endpoint gets a fresh random id, so two endpoints with the same name and type still differ.
 */
private fun endpoint(name: String, type: Int) = CallEndpointCompat(name, type, ParcelUuid(UUID.randomUUID()))
