package com.lorvitro.kashmir.voicecall

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.UploadTask
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Sends a completed call (its report lines, and the audio itself) to the backend: a
 * `requests/{id}` document at `operators/{uid}/requests/{id}` for the reports, and Firebase
 * Storage for the audio.
 *
 * The backend config on disk decides the target; when it asks for emulators, the SDKs are
 * pointed at the local emulators from that same config.
 */
class CallReportSender(private val context: Context) {

    /** Returns the Firestore to use, or null when there is no config yet. */
    private fun firestore(): FirebaseFirestore? {
        val config = BackendConfig.load(context) ?: run {
            Log.w(TAG, "no backend config yet (open the app once): call reports not sent")
            return null
        }
        val firestore = FirebaseFirestore.getInstance()
        // These flags live in the companion, so the emulators are aimed at once per process,
        // however many senders exist.
        if (config.useEmulators && !emulatorsSet) {
            // The SDKs default to their production endpoints, so they must be aimed at the
            // emulators explicitly.
            runCatching { FirebaseAuth.getInstance().useEmulator(config.host, config.authPort) }
            // useEmulator throws once an instance has already been used, so runCatching keeps a
            // late call from failing the send.
            runCatching { firestore.useEmulator(config.host, config.firestorePort) }
            emulatorsSet = true
        }
        return firestore
    }

    /** Queues one report, fire and forget. */
    fun send(type: String, id: String, data: Map<String, Any?>) {
        val firestore = firestore() ?: return
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: run {
            // Without a signed-in operator the report has nowhere to go.
            Log.w(TAG, "no operator session: $type $id not sent")
            return
        }
        // The document id is the request id, so sending the same id again overwrites the earlier
        // report.
        firestore.collection("operators").document(uid).collection("requests").document(id)
            .set(CallReports.requestDocument(type, uid, data))
            .addOnSuccessListener { Log.i(TAG, "saved on the server $type $id") }
            .addOnFailureListener { Log.w(TAG, "could not save $type $id: ${it.message}") }
        // set does not block, so this can be logged long before the server confirms the save.
        Log.i(TAG, "queued $type $id")
    }

    /**
     * Waits for the server to resolve one submitted line and returns its `result` payload.
     *
     * It resolves when the line reaches a final state (applied or rejected); any other status
     * keeps waiting. Cancel it to give up.
     *
     * Returns null when the line was rejected, or when there is no config or session to listen
     * with.
     */
    suspend fun awaitResult(id: String): Map<*, *>? {
        val firestore = firestore() ?: return null
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return null
        val reference = firestore.collection("operators").document(uid).collection("requests").document(id)
        return suspendCancellableCoroutine { continuation ->
            var registration: ListenerRegistration? = null
            // The callback removes its own registration, so this stays a var; it is null until
            // addSnapshotListener returns, hence the ?. calls.
            registration = reference.addSnapshotListener { snapshot, error ->
                if (!continuation.isActive) return@addSnapshotListener
                // An error does not resume the wait, so only the caller's cancellation ends it
                // then.
                if (error != null) {
                    Log.w(TAG, "could not read $id: ${error.message}")
                    return@addSnapshotListener
                }
                when (snapshot?.getString("status")) {
                    "applied" -> {
                        registration?.remove()
                        // A result that is missing or not a map also yields null, the same as a
                        // rejection.
                        continuation.resume(snapshot?.get("result") as? Map<*, *>)
                    }
                    "rejected" -> {
                        registration?.remove()
                        Log.w(TAG, "rejected $id: ${snapshot?.getString("rejectionReason")}")
                        continuation.resume(null)
                    }
                    // anything else (or a missing doc) keeps waiting
                }
            }
            // Cancelling the wait also stops the listener.
            continuation.invokeOnCancellation { registration?.remove() }
        }
    }

    /**
     * Uploads the recording. Returns its storage path, or null when there is no config or
     * session, when the trip has no clientId, or when the upload fails.
     */
    suspend fun uploadAudio(call: VoiceCall, file: File): String? {
        // The config is also needed here for the storage emulator port.
        val config = BackendConfig.load(context) ?: return null
        val firestore = firestore() ?: return null
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return null
        // The audio path is built from the trip's clientId, so read it from the card.
        val clientId = firestore.collection("operators").document(uid)
            .collection("trips").document(call.tripId)
            .get().awaitOrNull()?.getString("clientId") ?: run {
            Log.w(TAG, "call audio: no clientId for ${call.tripId}")
            return null
        }
        val storage = FirebaseStorage.getInstance()
        // Storage has its own flag because it is only aimed at the emulator once audio is
        // uploaded.
        if (config.useEmulators && !storageEmulatorSet) {
            runCatching { storage.useEmulator(config.host, config.storagePort) }
            storageEmulatorSet = true
        }
        val path = CallReports.audioPath(clientId, call)
        val task = storage.reference.child(path).putFile(
            Uri.fromFile(file),
            StorageMetadata.Builder().setContentType("audio/ogg")
                .setCustomMetadata("uploadedBy", uid).build(),
        )
        val uploaded = suspendCancellableCoroutine<UploadTask.TaskSnapshot?> { continuation ->
            task.addOnSuccessListener { if (continuation.isActive) continuation.resume(it) }
            task.addOnFailureListener {
                Log.w(TAG, "call audio: ${it.message}")
                if (continuation.isActive) continuation.resume(null)
            }
            // Cancelling the coroutine cancels the upload as well.
            continuation.invokeOnCancellation { task.cancel() }
        }
        val ok = uploaded != null
        Log.i(TAG, "call audio ${call.callId} uploaded=$ok bytes=${file.length()}")
        return if (ok) path else null
    }

    companion object {
        private const val TAG = "KashmirVoiceCall"

        /**
         * Shared by every instance, so the emulator is set at most once per process.
         */
        private var emulatorsSet = false

        private var storageEmulatorSet = false

        private suspend fun <T> Task<T>.awaitOrNull(): T? =
            suspendCancellableCoroutine { continuation ->
                addOnSuccessListener { if (continuation.isActive) continuation.resume(it) }
                addOnFailureListener {
                    Log.w(TAG, "call audio: ${it.message}")
                    if (continuation.isActive) continuation.resume(null)
                }
            }
    }
}
