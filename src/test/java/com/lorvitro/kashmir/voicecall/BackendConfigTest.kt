/*
 * Round-trips a BackendConfig through save and load. It then checks that Firestore, Auth and
 * Storage, used for the first time after their singletons are cleared, each point at the
 * configured emulator host on its own port. The singletons and CallReportSender's one-time flags
 * are cleared by reflection, so the aiming code runs again inside this test. A report send, a trip
 * write and an audio upload then touch all three services before the host and port are read back.
 */
package com.lorvitro.kashmir.voicecall

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.lorvitro.kashmir.voicecall.CallHost.app
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendConfigTest {
    /** The stand-ins keep useEmulator's host and port with no reader: read them back here. */
    private fun field(owner: Any, name: String): Any? {
        // A Class argument reads a static field and anything else reads an instance field. takeIf
        // passes null as the receiver in the static case.
        val type = owner as? Class<*> ?: owner.javaClass
        return type.getDeclaredField(name).apply { isAccessible = true }.get(owner.takeIf { it !is Class<*> })
    }

    /**
     * Writes a static field. The tests use it to clear SDK singletons and one-time flags.
     */
    private fun reset(type: Class<*>, name: String, value: Any?) =
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    @Test
    fun savedConfigLoadsBackAndAimsFirestoreAuthAndStorageAtTheEmulators() {
        // Nothing has been saved yet, so load gives null.
        assertNull(BackendConfig.load(app))
        val config = BackendConfig.Config(true, "10.0.2.2", 9099, 8080, 9199, recordAudio = true)
        BackendConfig.save(app, config)
        assertEquals(config, BackendConfig.load(app))

        // A fresh process: no SDK used yet, no emulator aimed.
        listOf(FirebaseFirestore::class.java, FirebaseAuth::class.java, FirebaseStorage::class.java).forEach { reset(it, "instance", null) }
        // CallReportSender's static flags are cleared as well, so its emulator setup runs again in
        // this test rather than being skipped.
        listOf("emulatorsSet", "storageEmulatorSet").forEach { reset(CallReportSender::class.java, it, false) }
        // send writes nothing without a signed-in operator (see CallReportsTest), so one is signed
        // in first.
        FirebaseAuth.getInstance().signIn("op12")
        val sender = CallReportSender(app)
        sender.send("reportCall", "c12-report", emptyMap())
        // The audio upload path is built from the trip's clientId (see RecordingTest), so the trip
        // document carries one.
        FirebaseFirestore.getInstance().collection("operators").document("op12").collection("trips").document("t12")
            .set(mapOf("clientId" to "cl12"))
        val file = File(app.cacheDir, "c12.ogg").apply { writeText("ogg") }
        // uploadAudio suspends, so it runs in a coroutine on Main. The loop then alternates 20 ms
        // of virtual looper time with 10 ms of real sleep, 50 times, so the SDK's background tasks
        // can finish.
        CoroutineScope(Dispatchers.Main).async { sender.uploadAudio(VoiceCall.fromPush(mapOf("tripId" to "t12"), 0), file) }
        repeat(50) { CallHost.idle(20); Thread.sleep(10) }

        // Every SDK must report the shared host and its own port: Firestore 8080, Auth 9099,
        // Storage 9199, in the order the Config arguments give them.
        for ((sdk, port) in listOf(FirebaseFirestore.getInstance() to 8080, FirebaseAuth.getInstance() to 9099, FirebaseStorage.getInstance() to 9199)) {
            assertEquals(sdk.javaClass.simpleName, "10.0.2.2", field(sdk, "emulatorHost"))
            assertEquals(port, field(sdk, "emulatorPort"))
        }
    }
}
