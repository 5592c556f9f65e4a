/*
 * Drives AndroidCallListener against Robolectric's speech recognizer shadow with a clock the test
 * sets. It checks the intent each listen builds and how errors change the next attempt. A
 * language-unavailable error while offline is preferred retries online, stays online for later
 * turns, and sums listenedMs across both attempts. An audio error 600 ms in drops the attached
 * CallAudioRecorder and retries without an audio source. An audio error at 2000 ms, or a no-match,
 * just ends the turn with the recorder kept.
 */
package com.lorvitro.kashmir.voicecall

import android.Manifest
import android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE
import android.speech.RecognizerIntent.EXTRA_PREFER_OFFLINE
import android.speech.SpeechRecognizer
import com.lorvitro.kashmir.voicecall.CallHost.app
import com.lorvitro.kashmir.voicecall.CallHost.idle
import com.lorvitro.kashmir.voicecall.CallHost.recognizer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallListenerTest {
    /**
     * The listener reads this through the lambda, so each assignment moves the time it sees at the
     * next event.
     */
    private var clock = 0L
    private val listener = AndroidCallListener(app) { clock }

    /**
     * Starts a listen in a coroutine and idles so the recognizer has its intent before the test
     * triggers callbacks.
     */
    private fun listen() = CoroutineScope(Dispatchers.Main).async { listener.listen {} }.also { idle() }
    private fun intent() = recognizer().lastRecognizerIntent

    @Test
    fun offlineUnavailableIsHeardAgainOnlineWithTimesSummedAndStaysOnline() {
        val turn = listen()
        assertTrue(intent().getBooleanExtra(EXTRA_PREFER_OFFLINE, false))
        clock = 900
        recognizer().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
        idle()
        assertFalse(intent().getBooleanExtra(EXTRA_PREFER_OFFLINE, true))
        clock = 4900
        recognizer().triggerOnResults(CallHost.words("aqui"))
        idle()
        // listenedMs runs from the first start at 0 to the result at 4900, across the online
        // retry.
        assertEquals(Heard("aqui", listenedMs = 4900), turn.getCompleted())
        // A new turn on the same listener still goes online.
        listen()
        assertFalse(intent().getBooleanExtra(EXTRA_PREFER_OFFLINE, true))
    }

    @Test
    fun quickSourceErrorDropsTheCallAudioAndRetriesWithoutButLateOrNoMatchKeepIt() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val audio = CallAudioRecorder(File(app.cacheDir, "listen.ogg"))
        assertTrue(audio.start(app))
        listener.recorder = audio
        // Each error ends its turn at its own elapsed time, 2000 ms for the audio error and 100 ms
        // for the no-match, and the recorder stays attached.
        for ((error, after) in listOf(SpeechRecognizer.ERROR_AUDIO to 2000L, SpeechRecognizer.ERROR_NO_MATCH to 100L)) {
            val kept = listen()
            clock += after
            recognizer().triggerOnError(error)
            idle()
            assertEquals(after, kept.getCompleted().listenedMs)
            assertSame(audio, listener.recorder)
        }
        val turn = listen()
        // With a recorder attached, the intent carries an audio source.
        assertTrue(intent().hasExtra(EXTRA_AUDIO_SOURCE))
        clock += 600
        recognizer().triggerOnError(SpeechRecognizer.ERROR_AUDIO)
        idle()
        // 600 ms in, the audio error drops and fails the recorder, and the retry has no audio
        // source.
        assertNull(listener.recorder)
        assertTrue(audio.failed)
        assertFalse(intent().hasExtra(EXTRA_AUDIO_SOURCE))
        clock += 1000
        recognizer().triggerOnResults(CallHost.words("si"))
        idle()
        // 600 ms before the error plus 1000 ms after the retry give 1600.
        assertEquals(Heard("si", listenedMs = 1600), turn.getCompleted())
    }
}
