/*
 * Hears one spoken turn of a call as text through the platform SpeechRecognizer, running on the
 * main thread and suspending the caller until the turn ends. listen picks offline or online
 * recognition, listenTurn picks call audio or microphone, and listenOnce drives a single
 * recognizer session, so one turn may run up to three sessions whose listening times are summed.
 * The recognizer and the finish callback are shared state: finish is set only while a session is
 * open, which is what lets interrupt end that session from outside. destroy releases the
 * recognizer, and the next turn creates a new one.
 */
package com.lorvitro.kashmir.voicecall

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Listens to one turn of a call with Android's speech recognizer, reading the
 * call audio from [recorder] when one is set.
 */
class AndroidCallListener(
    private val context: Context,
    private val now: () -> Long
) : CallListener {
    /**
     * Cancellation, interrupt and destroy post their work here, so it runs on the same main thread
     * as the session that listenOnce drives.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Created lazily by the first turn and reused by later turns until destroy clears it.
     */
    private var recognizer: SpeechRecognizer? = null
    /**
     * The open session's completer. It is null between turns, which makes interrupt a no-op then.
     */
    private var finish: ((Heard) -> Unit)? = null

    /**
     * Supplies the call audio for each turn. Dropped once the recognizer
     * refuses it, after which turns are heard from the microphone.
     */
    var recorder: CallAudioRecorder? = null

    /**
     * On-device recognition first. A turn that fails with an error in
     * OFFLINE_UNAVAILABLE flips this off for the rest of the call, and that
     * turn is heard again online.
     */
    private var preferOffline = true

    override suspend fun listen(onPartial: (String) -> Unit): Heard {
        val wanted = preferOffline
        val first = listenTurn(onPartial, wanted)
        // Only a turn that asked for offline can trigger the switch, and both listening times add
        // up: for example, 900 ms of failed offline listening plus 4000 ms online gives 4900 ms.
        if (!preferOffline || first.error !in OFFLINE_UNAVAILABLE) return first
        preferOffline = false
        Log.i(TAG, "offline recognition unavailable (${first.error}): listening online")
        val second = listenTurn(onPartial, false)
        return second.copy(listenedMs = second.listenedMs + first.listenedMs)
    }

    // One turn, over the recorder's call audio if there is any. A quick
    // source error on that audio means the call gives no usable audio, so
    // the recorder is dropped and the turn is heard again without it.
    private suspend fun listenTurn(onPartial: (String) -> Unit, wanted: Boolean): Heard {
        // Taken once before listening, so the same descriptor is closed on every exit path below.
        val source = recorder?.sourceForTurn()
        val heard = try {
            listenOnce(onPartial, wanted, source)
        } catch (cancelled: Throwable) {
            // On cancellation or any other failure, the turn's audio is closed before the
            // throwable propagates, just as on the normal path.
            recorder?.closeTurn()
            runCatching { source?.close() }
            throw cancelled
        }
        recorder?.closeTurn()
        runCatching { source?.close() }
        // A turn counts as refused only if it used call audio and hit an error outside
        // NOT_SOURCE_ERRORS within 1.5 s. For example, such an error after 600 ms drops the
        // recorder, while the same error after 2000 ms is returned as heard.
        if (source != null && heard.error != null && heard.error !in NOT_SOURCE_ERRORS && heard.listenedMs < 1500L) {
            Log.w(TAG, "recognizer refused the call audio (${heard.error}): no audio in this call")
            // The first refusal drops the call audio for the rest of the call.
            recorder?.fail()
            recorder = null
            // The retry keeps the same offline choice and adds the refused attempt's time to its
            // own.
            val retry = listenOnce(onPartial, wanted, null)
            return retry.copy(listenedMs = retry.listenedMs + heard.listenedMs)
        }
        return heard
    }

    private suspend fun listenOnce(
        onPartial: (String) -> Unit,
        wanted: Boolean,
        source: ParcelFileDescriptor? = null
    ): Heard = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            val started = now()
            var speechAt: Long? = null
            var done = false
            val sr = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also { recognizer = it }
            // Caps both the wait for speech and the length of an utterance.
            val tooLong = Runnable { sr.stopListening() }
            // This is the single exit of a session. done makes the continuation resume once, even
            // when a late error or result follows an interrupt or the stop timer. listenedMs is
            // always replaced by the time since started, and a speechStartAt already in result
            // wins over the local one.
            fun complete(result: Heard) {
                if (done) return
                done = true
                finish = null
                main.removeCallbacks(tooLong)
                val heard = result.copy(
                    speechStartAt = result.speechStartAt ?: speechAt,
                    listenedMs = now() - started
                )
                Log.i(TAG, "heard chars=${heard.text?.length ?: 0} error=${heard.error} speechAfter=${speechAt?.minus(started)} ms listened=${heard.listenedMs} ms")
                cont.resume(heard)
            }
            // Published so that interrupt can complete this session.
            finish = ::complete
            sr.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {
                    Log.i(TAG, "listening after ${now() - started} ms")
                }
                override fun onBeginningOfSpeech() {
                    // Once speech starts, the utterance gets up to 15 s.
                    speechAt = now()
                    main.removeCallbacks(tooLong)
                    main.postDelayed(tooLong, 15_000L)
                }
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onError(error: Int) {
                    complete(Heard(text = null, error = errorName(error)))
                }
                override fun onResults(results: Bundle?) {
                    // Only the top hypothesis is used; text is null when the bundle has none.
                    val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                    complete(Heard(text = text))
                }
                override fun onPartialResults(partialResults: Bundle?) {
                    // Blank partials are skipped, so onPartial only ever sees text.
                    partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?.let(onPartial)
                }
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-MX")
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, wanted)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1_500L)
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
            // From Android 13 the recognizer can read the call audio from the
            // recorder's descriptor, as 16-bit mono PCM at 16 kHz.
            if (source != null && Build.VERSION.SDK_INT >= 33) {
                intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, source)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16_000)
            }
            // Before speech starts, the session waits at most 8 s; onBeginningOfSpeech swaps this
            // for the 15 s utterance cap. Either way, stopListening lets the recognizer finish
            // with a result or an error.
            main.postDelayed(tooLong, 8_000L)
            sr.startListening(intent)
            // The cleanup is posted to the main thread. Clearing finish first keeps a later
            // interrupt from completing a cancelled session.
            cont.invokeOnCancellation {
                main.post {
                    finish = null
                    main.removeCallbacks(tooLong)
                    sr.cancel()
                }
            }
        }
    }

    /**
     * True only when microphone permission is granted and a recognition service exists; listen
     * does not check this itself.
     */
    fun available(): Boolean = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
            SpeechRecognizer.isRecognitionAvailable(context)

    /** Ends the current turn at once, reporting it as interrupted. A no-op
     * between turns. */
    fun interrupt() {
        main.post {
            // Read on the main thread, so this cannot race with complete. The recognizer is
            // cancelled before completing, and done then ignores any callback the recognizer still
            // sends.
            val complete = finish ?: return@post
            recognizer?.cancel()
            complete(Heard(text = null, interrupted = true))
        }
    }

    fun destroy() {
        main.post {
            // Clearing the field makes the next listenOnce create a fresh recognizer.
            recognizer?.destroy()
            recognizer = null
        }
    }

    /**
     * The names returned here are what listen and listenTurn compare with OFFLINE_UNAVAILABLE and
     * NOT_SOURCE_ERRORS. An unknown code keeps its number, so 99 becomes "error99".
     */
    private fun errorName(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_AUDIO -> "audio"
        SpeechRecognizer.ERROR_CLIENT -> "client"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "insufficientPermissions"
        SpeechRecognizer.ERROR_NETWORK -> "network"
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "networkTimeout"
        SpeechRecognizer.ERROR_NO_MATCH -> "noMatch"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "recognizerBusy"
        SpeechRecognizer.ERROR_SERVER -> "server"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "speechTimeout"
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "languageNotSupported"
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "languageUnavailable"
        else -> "error$error"
    }
}
