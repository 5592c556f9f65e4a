/*
 * Runs one recorded call from push to report with recordAudio on. At answer, the stale file in the
 * cache calls folder is gone, the call records to callId.ogg there, and the recognizer intent
 * carries that audio source. After the confirm reply, the file is uploaded to
 * calls/clientId/tripId/callId.ogg, named in the report's audioPath and deleted locally.
 */
package com.lorvitro.kashmir.voicecall

import android.speech.RecognizerIntent
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.lorvitro.kashmir.voicecall.CallHost.app
import com.lorvitro.kashmir.voicecall.CallHost.document
import com.lorvitro.kashmir.voicecall.CallHost.idle
import com.lorvitro.kashmir.voicecall.CallHost.recognizer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @Test
    fun recordedCallIsFedToTheRecognizerUploadedReportedAndDeleted() {
        CallHost.setUp("op11", BackendConfig.Config(false, "", 0, 0, recordAudio = true))
        // The trip document supplies the clientId used in the storage path.
        FirebaseFirestore.getInstance().collection("operators").document("op11").collection("trips").document("trip11")
            .set(mapOf("clientId" to "cl11"))
        val dir = File(app.cacheDir, "calls").apply { mkdirs() }
        // An old modification time marks this file as a leftover.
        val leftover = File(dir, "old.ogg").apply { writeText("x"); setLastModified(1000L) }

        // The microphone gives 20 ms of audio every 20 ms.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read fills the whole request and takes 20 ms of real time, so the recorder
            // thread receives audio at a live pace.
            override fun readInByteArray(a: ByteArray, o: Int, n: Int, b: Boolean) = n.also { Thread.sleep(20) }
        })
        CallHost.ringAndAnswer("call11", "trip11")
        idle(1000)
        assertFalse(leftover.exists())
        val audio = File(dir, "call11.ogg")
        assertTrue(audio.exists())
        assertTrue(recognizer().lastRecognizerIntent.hasExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE))
        // Real time passes so the recorder writes some audio before the result arrives.
        Thread.sleep(300)
        recognizer().triggerOnResults(CallHost.words("listo"))
        idle()
        CallHost.reply("op11", "call11-t3", "confirm", "Gracias")
        var report: Map<String, Any>? = null
        // The upload and report finish off the main thread. The loop polls up to 200 times, each
        // round 50 ms of virtual looper time plus 20 ms of real sleep, until the report exists.
        repeat(200) { if (report == null) { idle(50); Thread.sleep(20); report = document("op11", "call11-report") } }

        val path = "calls/cl11/trip11/call11.ogg"
        assertEquals(path, (report!!["data"] as Map<*, *>)["audioPath"])
        // The stored object is not empty. getBytes caps the read at 1 MiB.
        assertTrue(FirebaseStorage.getInstance().reference.child(path).getBytes(1L shl 20).result.isNotEmpty())
        assertFalse(audio.exists())
    }
}
