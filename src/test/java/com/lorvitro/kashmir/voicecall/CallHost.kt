/*
 * Shared Robolectric helpers that drive one voice call the way Android and the backend would.
 * setUp clears the global call state, saves a config, signs in, grants the microphone and
 * registers a recognition service so a speech recognizer can be created. ringAndAnswer then sends
 * the push broadcast, starts the service from the intent the receiver produced, reports
 * text-to-speech init and delivers the answer action. The other helpers read spoken lines, reach
 * the latest recognizer shadow, build result bundles and read or write request documents under
 * operators/uid/requests.
 */
package com.lorvitro.kashmir.voicecall

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

/** Plays Android and the backend around one call: push, answer, engines, reply documents. */
object CallHost {
    /**
     * A getter, so each use reads the application of the current Robolectric run instead of one
     * captured once.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Advances the paused main looper by ms of virtual time and runs every task that falls due.
     * With 0 it runs only what is due now.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun setUp(uid: String, config: BackendConfig.Config) {
        VoiceCallState.set(null)
        VoiceCallState.seen.clear()
        BackendConfig.save(app, config)
        FirebaseAuth.getInstance().signIn(uid)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The package manager gains a service that answers the RecognitionService interface, so
        // SpeechRecognizer finds a recognizer.
        val service = ComponentName(app, "recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /** The push for [trip] rings (on [service] when it is still alive), the ringing speaker is ready and the call is answered. */
    fun ringAndAnswer(callId: String, trip: String, service: ServiceController<VoiceCallService>? = null): ServiceController<VoiceCallService> {
        // Pushes for a trip that is not tracked are ignored, so the trip is tracked before the
        // broadcast.
        VoiceCallPushReceiver.setTrackedTripId(app, trip)
        app.sendBroadcast(
            Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
                .putExtra("kind", "voiceCall").putExtra("tripId", trip).putExtra("callId", callId)
                .putExtra("purpose", "stoppedQuestion"),
        )
        idle()
        // The receiver starts VoiceCallService with the push data. This takes the intent it
        // started.
        val pushed = shadowOf(app).nextStartedService
        // A live controller receives the push as a further start command, so one service instance
        // can carry consecutive calls. Otherwise a new service is built and created.
        val controller = service?.withIntent(pushed)?.startCommand(0, 1)
            ?: Robolectric.buildService(VoiceCallService::class.java, pushed).create().startCommand(0, 1)
        idle()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        VoiceCallService.send(app, VoiceCallService.ACTION_ANSWER)
        // send only starts the service with the answer action. The started intent is delivered
        // here as start id 2.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        idle(100)
        return controller
    }

    fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    fun words(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    fun request(uid: String, id: String) =
        FirebaseFirestore.getInstance().collection("operators").document(uid).collection("requests").document(id)

    /**
     * Reads the task's result directly, without waiting on it. It is null when the document does
     * not exist.
     */
    fun document(uid: String, id: String): Map<String, Any>? = request(uid, id).get().result.data

    /**
     * Marks the request applied and stores a reply with an action and its speech. This is the
     * shape a transcript request is answered with in these tests.
     */
    fun reply(uid: String, id: String, action: String, speech: String) {
        request(uid, id).set(mapOf("status" to "applied", "result" to mapOf("reply" to mapOf("action" to action, "speech" to speech))))
    }
}
