package com.lorvitro.kashmir

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.telephony.TelephonyManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lorvitro.kashmir.voicecall.BackendConfig
import com.lorvitro.kashmir.voicecall.VoiceCallService
import com.lorvitro.kashmir.voicecall.VoiceCallState
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.SignalStrengthBuilder

/**
 * The app from its start, with the Dart side, the driver and the backend played here: the
 * launcher activity registers the network plugin, the Dart side tracks a trip and reads the
 * network, then the central's push rings, the driver answers from the notification and speaks,
 * and the backend's reply ends the call with its report. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    private val app = RuntimeEnvironment.getApplication()
    private val main = shadowOf(Looper.getMainLooper())

    @Test
    fun run() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setNetworkOperator("334020")
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder()
            .setCellSignalStrengths(listOf(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-97).build())).build())

        // The launcher activity; the Dart side talks to it through the engine's messenger.
        val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor
        dart.invokeMethod("kashmir_network", "setTrackedTrip", mapOf("tripId" to "trip-7"))
        println("current: " + dart.invokeMethod("kashmir_network", "current", null))

        // What the app sets up after sign-in: the backend config and the operator's session.
        BackendConfig.save(app, BackendConfig.Config(useEmulators = false, host = "", authPort = 0, firestorePort = 0))
        val uid = FirebaseAuth.getInstance().signIn("operator-1").uid
        // A speech recognition service on the device.
        val recognizer = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))

        // The central's push for the tracked trip; the system starts the service it asks for.
        app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
            .putExtra("kind", "voiceCall").putExtra("callId", "call-1").putExtra("tripId", "trip-7")
            .putExtra("tripNumber", "T-7").putExtra("callerName", "Central").putExtra("purpose", "stoppedQuestion")
            .putExtra("ringSec", "45").putExtra("sentAt", System.currentTimeMillis().toString()))
        main.idle()
        val service = Robolectric.buildService(VoiceCallService::class.java, shadowOf(app).nextStartedService).create()
        service.startCommand(0, 1)
        main.idle()
        println("after push: " + VoiceCallState.call.value?.status)

        // The driver answers from the ringing notification; the text-to-speech engine comes up.
        val ringing = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val answer = ringing.actions.map { shadowOf(it.actionIntent).savedIntent }
            .first { it.action == VoiceCallService.ACTION_ANSWER }
        service.withIntent(answer).startCommand(0, 2)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        main.idle()
        println("after answer: " + VoiceCallState.call.value?.status + " via " + VoiceCallState.call.value?.answeredVia)

        // The driver speaks; the recognizer hears a partial, then the turn.
        val heard = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        heard.triggerOnPartialResults(results("me detuve"))
        println("partial: " + VoiceCallState.call.value?.partial)
        heard.triggerOnResults(results("me detuve a cargar combustible"))
        main.idle()

        // The backend applies the turn's request and replies.
        val requests = FirebaseFirestore.getInstance().collection("operators").document(uid).collection("requests")
        val turn = requests.document("call-1-t3")
        println("transcript request: " + turn.get().result.data)
        turn.set(mapOf("status" to "applied", "result" to mapOf("reply" to mapOf("action" to "confirm", "speech" to "Gracias, buen viaje."))))
        main.idle()
        main.idleFor(Duration.ofSeconds(1))

        val call = VoiceCallState.call.value!!
        println("ended: " + call.status + " reason=" + call.endReason + " outcome=" + call.outcome)
        call.turns.forEach { println("  turn ${it.seq} ${it.who}: ${it.text}") }
        println("report: " + requests.document("call-1-report").get().result.data)
    }

    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }
}
