package com.lorvitro.kashmir.voicecall

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Speaks the call's lines with the platform TextToSpeech, in the Spanish the listener hears
 * (es-MX). The engine is started by [prepare] while the call rings; [speak] returns once its
 * utterance is done.
 */
class AndroidCallSpeaker(private val context: Context) : CallSpeaker {
    private var tts: TextToSpeech? = null
    private var ready = CompletableDeferred<Boolean>()
    private var lines = 0

    /** Utterance id -> the speak waiting for it. */
    private val speaking = ConcurrentHashMap<String, CancellableContinuation<Unit>>()

    private val progress = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {}
        override fun onDone(utteranceId: String?) = done(utteranceId)
        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) = done(utteranceId)
        override fun onError(utteranceId: String?, errorCode: Int) = done(utteranceId)
        override fun onStop(utteranceId: String?, interrupted: Boolean) = done(utteranceId)
    }

    /** Starts the engine once and waits until it is ready; true when it can speak. */
    suspend fun prepare(): Boolean {
        val started = ready
        if (tts == null) withContext(Dispatchers.Main.immediate) {
            if (tts == null) tts = TextToSpeech(context) { status ->
                val ok = status == TextToSpeech.SUCCESS
                if (ok) tts?.language = SPANISH else Log.w(TAG, "text to speech unavailable: $status")
                started.complete(ok)
            }.also { it.setOnUtteranceProgressListener(progress) }
        }
        return started.await()
    }

    override suspend fun speak(text: String) {
        if (!prepare()) return
        val engine = tts ?: return
        val id = "line${++lines}"
        suspendCancellableCoroutine { cont ->
            speaking[id] = cont
            // A cancelled line is stopped, so the next one does not queue behind it.
            cont.invokeOnCancellation {
                speaking.remove(id)
                runCatching { engine.stop() }
            }
            if (engine.speak(text, TextToSpeech.QUEUE_ADD, null, id) != TextToSpeech.SUCCESS) {
                Log.w(TAG, "could not speak $id")
                done(id)
            }
        }
    }

    /** Releases the engine; a line still waiting returns at once. */
    fun shutdown() {
        tts?.shutdown()
        tts = null
        ready = CompletableDeferred()
        speaking.keys.toList().forEach(::done)
    }

    private fun done(utteranceId: String?) {
        utteranceId?.let { speaking.remove(it) }?.let { if (it.isActive) it.resume(Unit) }
    }

    private companion object {
        val SPANISH: Locale = Locale.forLanguageTag("es-MX")
    }
}
