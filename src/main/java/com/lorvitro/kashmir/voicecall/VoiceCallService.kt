/*
 * Runs one incoming voice call at a time as a foreground service that is driven by intent actions.
 * A ring action from a push publishes the call to the shared VoiceCallState, posts an insistent
 * call-style notification, prepares a speaker, registers the call with Telecom through
 * CallsManager with one retry, and starts a no-answer timeout. Answering from the screen, the
 * notification or Telecom moves the call to ACTIVE, adds the microphone foreground type when
 * permitted, optionally starts a recorder and launches runConversation, which reports back through
 * onConversation and finish. Every end path runs markEnded, which releases the speech objects, the
 * recorder and Telecom control, records the outcome and sends the call report; audio is uploaded
 * on a companion scope. Repeated pushes and rings that arrive during a live call are ignored.
 */
package com.lorvitro.kashmir.voicecall

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Rings, answers and ends the voice call with the central: the ringing and
 * ongoing notifications, Telecom, the conversation and the backend reports.
 */
class VoiceCallService : LifecycleService() {

    /** Whether the driver muted the microphone. */
    internal val muted = MutableStateFlow(false)
    /**
     * Runs endIfUnanswered for the current ring; markActive and markEnded cancel it once the call
     * is answered or ended.
     */
    private var ringTimeout: Job? = null

    /**
     * Coroutine running runConversation; markEnded cancels it so the dialogue stops whichever path
     * ends the call.
     */
    private var conversation: Job? = null

    /**
     * Created in ring and reused by startConversation; markEnded shuts it down and clears it, so
     * startConversation creates a new one when it is null.
     */
    private var speaker: AndroidCallSpeaker? = null
    /**
     * Listener for the active call; setMuted interrupts it while listening and markEnded destroys
     * it.
     */
    private var listener: AndroidCallListener? = null
    /**
     * Audio routes read by setSpeaker; while the list is empty, setSpeaker finds no target and
     * does nothing.
     */
    internal var endpoints: List<CallEndpointCompat> = emptyList()
    /**
     * Set only when a recording actually started; markEnded stops and clears it before the report.
     */
    private var recorder: CallAudioRecorder? = null
    /**
     * Stored by finish and read by markEnded as the report's usage; it stays null when the call
     * ends before the conversation finishes.
     */
    private var result: ConversationResult? = null
    /**
     * Telecom call scope captured inside addCall; while it is null, answer skips the Telecom
     * answer, end skips the disconnect and setSpeaker returns.
     */
    private var control: CallControlScope? = null
    /**
     * Built on first use, so a service that only rings and stops never creates a sender.
     */
    internal val reports by lazy { CallReportSender(this) }

    /**
     * Each intent is dispatched by action, and a null or unknown action does nothing. Missing
     * extras fall back to hungUp for the hang-up reason, screen for the answer source and false
     * for speaker and mute.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            ACTION_RING -> ring(intent)
            ACTION_DECLINE -> end(DisconnectCause.REJECTED, "declined")
            ACTION_HANG_UP -> end(DisconnectCause.LOCAL, intent.getStringExtra(EXTRA_REASON) ?: "hungUp")
            ACTION_ANSWER -> answer(intent.getStringExtra(EXTRA_VIA) ?: "screen")
            ACTION_SPEAKER -> setSpeaker(intent.getBooleanExtra(EXTRA_ON, false))
            ACTION_MUTE -> setMuted(intent.getBooleanExtra(EXTRA_ON, false))
        }
        // The system does not recreate the service after killing it; a new ring only arrives
        // through a new intent.
        return START_NOT_STICKY
    }

    private fun ring(intent: Intent) {
        // The cast to HashMap is unchecked, and the single-argument getSerializableExtra is
        // deprecated on newer platforms.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val data = intent.getSerializableExtra(EXTRA_DATA)
            // A missing or differently typed extra becomes an empty map, which gives an empty
            // callId.
            as? HashMap<String, String> ?: hashMapOf()
        val callId = data["callId"] ?: ""

        // An empty callId skips deduplication, so pushes without an id are never treated as
        // repeats.
        if (callId.isNotEmpty()) {
            // add on seen returns false when this callId was already added, which marks the push
            // as a repeat.
            if (!VoiceCallState.seen.add(callId)) {
                Log.i(TAG, "already rang $callId; ignoring")
                // A repeated push for the same call only stops the service when
                // nothing is ringing.
                stopIfIdle()
                return
            }
        }

        // Any call that is not ENDED blocks this one, whether it is RINGING or ACTIVE. Its callId
        // has already been added to seen, so a later push for this ignored call also counts as a
        // repeat.
        val current = VoiceCallState.call.value
        // A second ring never wins: the call already in progress keeps the screen.
        if (current != null && current.status != VoiceCall.Status.ENDED) {
            Log.i(TAG, "busy: ${current.callId} is ${current.status}; ignoring ${data["callId"]}")
            return
        }

        val call = VoiceCall.fromPush(data, System.currentTimeMillis())
        // A brand-new call never inherits the previous one's lock state, mute or result.
        VoiceCallState.setOverLock(false)
        muted.value = false
        result = null
        // Publishing the call before Telecom is started lets addToTelecom recognise it as the
        // current call.
        VoiceCallState.set(call)

        // The channels must exist before the notification is posted; NotificationManager ignores a
        // channel that already exists.
        createChannels(this)
        // A call must ring without the phone being open. The microphone type is
        // only added once the call is answered (see useMicrophone).
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            ringingNotification(call),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
        )
        // One line per ring with every timestamp the push carried.
        Log.i(TAG, "ringing ${call.callId} trip=${call.tripId} sentAt=${call.sentAt} receivedAt=${call.receivedAt} ringAt=${call.ringAt}")

        // Kept in speaker so startConversation reuses it after answering and markEnded can shut it
        // down.
        val tts = AndroidCallSpeaker(this).also { speaker = it }
        // Prepared on its own coroutine, so the Telecom add and the timeout do not wait for it.
        lifecycleScope.launch { prepareRingSpeaker(tts) }

        // Runs alongside the ring; a failure only stores an error on the call.
        lifecycleScope.launch { addToTelecom(call) }

        // The job is kept so answering or ending can cancel the timeout.
        ringTimeout = lifecycleScope.launch { endIfUnanswered(call) }
    }

    // Started as a foreground service, so it goes foreground once before it stops.
    private fun stopIfIdle() {
        // The service stops only when there is no call or the current call is ENDED; a repeated
        // push during a live call leaves the service running.
        val c = VoiceCallState.call.value
        if (c == null || c.status == VoiceCall.Status.ENDED) {
            createChannels(this)
            // The notification carries only an icon, and stopForeground removes it at once.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                Notification.Builder(this, ONGOING_CHANNEL).setSmallIcon(appIcon()).build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
            )
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * A Telecom failure never silences the ring: after the last attempt the call
     * keeps ringing with the notification only.
     */
    private suspend fun addToTelecom(call: VoiceCall) {
        // With TELECOM_ATTEMPTS = 2: attempt 0 fails, so remaining = 1 and it waits 500 ms.
        // Attempt 1 fails, so remaining = 0 and the failure is stored as error.
        repeat(TELECOM_ATTEMPTS) { attempt ->
            val outer = VoiceCallState.call.value
            // Each attempt first checks that this call is still current and not ended. This way a
            // retry after the delay never adds a call that ended or was replaced while waiting.
            if (outer == null || outer.callId != call.callId || outer.status == VoiceCall.Status.ENDED) return

            // A null result means success and leaves the loop; a string is the failure text for
            // this attempt.
            val error = tryTelecom(call) ?: return
            val remaining = TELECOM_ATTEMPTS - attempt - 1
            if (remaining > 0) {
                Log.w(TAG, "telecom failed (attempt ${attempt + 1}), retrying: $error")
                delay(TELECOM_RETRY_DELAY_MS)
            } else {
                Log.w(TAG, "telecom failed (attempt ${attempt + 1}): ringing with the notification only: $error")
                // Only error is set; status stays RINGING, so the notification keeps ringing and
                // the timeout still applies.
                VoiceCallState.update { it.copy(error = "telecom: $error") }
            }
        }
    }

    /**
     * Returns null on success or a description of the failure. Cancellation is rethrown so the
     * calling coroutine stops instead of retrying.
     */
    private suspend fun tryTelecom(call: VoiceCall): String? {
        // Each attempt builds a new CallsManager and registers again before addCall.
        val calls = CallsManager(this)
        try {
            calls.registerAppWithTelecom(CallsManager.CAPABILITY_BASELINE)
            calls.addCall(
                CallAttributesCompat(
                    displayName = call.callerName,
                    address = Uri.parse("kashmir:central/${call.tripId}"),
                    direction = CallAttributesCompat.DIRECTION_INCOMING,
                    callType = CallAttributesCompat.CALL_TYPE_AUDIO_CALL,
                    callCapabilities = 0,
                ),
                onAnswer = { markActive("telecom") },
                onDisconnect = {
                    markEnded(if (it.code == DisconnectCause.REJECTED) "declined" else "telecom")
                },
                onSetActive = onSetActiveNoOp, onSetInactive = onSetInactiveNoOp,
            ) {
                // Captured so answer, end and setSpeaker can drive Telecom; markEnded clears it.
                control = this
                Log.i(TAG, "added to telecom ${call.callId}")
                // Both observers are launched in the call's scope, so they stop when that scope
                // ends.
                launch { this@addCall.observeCurrentCallEndpoint() }
                launch { this@addCall.observeAvailableEndpoints(this@VoiceCallService) }
            }
            return null
        } catch (t: TimeoutCancellationException) {
            // This clause sits ahead of the CancellationException clause because
            // TimeoutCancellationException extends it. A timeout therefore counts as a failed
            // attempt and can be retried.
            Log.e(TAG, "telecom timed out", t)
            return t.toString()
        } catch (t: CancellationException) {
            throw t // Cancellation is not a failure.
        } catch (t: Exception) {
            Log.e(TAG, "telecom failed", t)
            return t.toString()
        }
    }

    /**
     * Only a RINGING call can be answered. Telecom is asked to answer first when control exists,
     * but markActive runs whatever Telecom returns, so a Telecom error is only logged.
     */
    private fun answer(via: String) {
        val call = VoiceCallState.call.value ?: return
        if (call.status != VoiceCall.Status.RINGING) return
        lifecycleScope.launch {
            control?.answer(CallAttributesCompat.CALL_TYPE_AUDIO_CALL)?.let {
                if (it is CallControlResult.Error) Log.w(TAG, "telecom answer failed: ${it.errorCode}")
            }
            markActive(via)
        }
    }

    /**
     * Shared by the screen and notification path and by Telecom's onAnswer. The RINGING check
     * makes the second of two answers a no-op, so the conversation starts once.
     */
    private fun markActive(via: String) {
        val call = VoiceCallState.call.value ?: return
        if (call.status != VoiceCall.Status.RINGING) return
        ringTimeout?.cancel()

        val answeredAt = System.currentTimeMillis()
        VoiceCallState.update { it.copy(status = VoiceCall.Status.ACTIVE, answeredAt = answeredAt, answeredVia = via) }
        // The ringing time is answeredAt minus ringAt; for example, ringAt 1_000 and answeredAt
        // 4_200 log 3200 ms.
        Log.i(TAG, "answered ${call.callId} via=$via after ${answeredAt - call.ringAt} ms of ringing")

        // Reads the updated state, so the notification and the conversation get the ACTIVE call
        // with its answeredAt.
        useMicrophone(VoiceCallState.call.value!!)
        startConversation(VoiceCallState.call.value!!)
    }

    /**
     * Microphone foreground type only after the speech permission exists.
     */
    private fun useMicrophone(call: VoiceCall) {
        // Built first because every branch posts it under NOTIFICATION_ID, replacing the ringing
        // notification.
        val notification = ongoingNotification(call)
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "no RECORD_AUDIO permission")
            // Without the permission the foreground type stays phone call only, and just the
            // notification changes.
            notifications().notify(NOTIFICATION_ID, notification)
            return
        }
        try {
            // Calling startForeground again with the same id swaps the notification and widens the
            // foreground type.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            Log.i(TAG, "foreground service now phoneCall|microphone")
        } catch (e: Exception) {
            // When the system refuses the microphone type, the service keeps its phone call type
            // and only the notification is updated.
            Log.w(TAG, "microphone foreground type refused", e)
            notifications().notify(NOTIFICATION_ID, notification)
        }
    }

    private fun startConversation(call: VoiceCall) {
        // Reuses the speaker created in ring, or creates one if none is left.
        val tts = speaker ?: AndroidCallSpeaker(this).also { speaker = it }
        val stt = AndroidCallListener(this) { System.currentTimeMillis() }.also { listener = it }

        // The call is recorded only when the backend config asks for it.
        BackendConfig.load(this)?.let { config ->
            if (config.recordAudio) {
                // Recordings go under cacheDir/calls as <callId>.ogg; clearLeftovers runs on that
                // directory before each new recording.
                val dir = File(cacheDir, "calls")
                CallAudioRecorder.clearLeftovers(dir)
                val audio = CallAudioRecorder(File(dir, "${call.callId}.ogg"))
                // Starts with the current mute state, so a mute set before answering carries over.
                audio.muted = muted.value
                // A recorder is kept and handed to the listener only when start returns true;
                // otherwise the report is sent without audio.
                if (audio.start(this)) {
                    recorder = audio
                    stt.recorder = audio
                }
            }
        }
        // The job is kept so markEnded can cancel the conversation.
        conversation = lifecycleScope.launch { runConversation(tts, stt, call, this@VoiceCallService) }
    }

    /** The conversation decided how it ended: record the outcome, then hang up. */
    internal suspend fun finish(call: VoiceCall, outcome: ConversationResult) {
        // Stored first so markEnded includes it in the report as usage.
        result = outcome
        val answeredAt = VoiceCallState.call.value?.answeredAt
        // appLatencyMs is null unless both times exist. For example, answeredAt 10_000 and
        // firstTranscriptAt 12_500 give 2_500.
        VoiceCallState.update {
            it.copy(
                phase = null,
                partial = "",
                outcome = outcome.outcome,
                classification = outcome.classification,
                // Time from answering to the first transcript.
                appLatencyMs = outcome.firstTranscriptAt?.let { t -> answeredAt?.let { a -> t - a } },
            )
        }
        Log.i(TAG, "conversation ${call.callId} outcome=${outcome.outcome} classification=${outcome.classification?.value} networkLost=${outcome.networkLost}")
        delay(300)
        // networkLost takes precedence: a conversation that lost the network ends with reason
        // networkLost even when it produced an outcome.
        end(DisconnectCause.LOCAL, if (outcome.networkLost) "networkLost" else "completed")
    }

    /** Mirrors conversation events into the call state; spoken turns are reported as they happen. */
    internal fun onConversation(call: VoiceCall, event: ConversationEvent) {
        // Each event changes only its own field of the call state.
        when (event) {
            is ConversationEvent.Phase -> VoiceCallState.update { it.copy(phase = event.phase) }
            is ConversationEvent.Partial -> VoiceCallState.update { it.copy(partial = event.text) }
            is ConversationEvent.Understood -> VoiceCallState.update { it.copy(classification = event.classification) }
            is ConversationEvent.Replied -> VoiceCallState.update { it.copy(replyAction = event.action) }
            is ConversationEvent.Said -> {
                // Turns are appended in arrival order. Each spoken turn is also sent right away as
                // a transcript report, keyed by transcriptId, instead of waiting for the end.
                VoiceCallState.update { it.copy(turns = it.turns + event.turn) }
                val data = CallReports.transcriptData(call, event.turn)
                Log.i(TAG, "reportCallTranscript ${call.callId} seq=${event.turn.seq} who=${event.turn.who} chars=${event.turn.text.length}")
                reports.send(CallReports.TRANSCRIPT, CallReports.transcriptId(call, event.turn), data)
            }
        }
    }

    /**
     * The mute goes to the flow, to the recorder if one exists and to the shared state, so the
     * screen and the recording agree.
     */
    private fun setMuted(on: Boolean) {
        muted.value = on
        recorder?.muted = on
        VoiceCallState.update { it.copy(muted = on) }
        Log.i(TAG, "muted=$on")
        // Muting while listening cuts the current listen short.
        if (on && VoiceCallState.call.value?.phase == "listening") listener?.interrupt()
    }

    private fun setSpeaker(on: Boolean) {
        // Without Telecom control no route can be switched, so the request is dropped.
        val scope = control ?: return
        // Leaving speaker prefers Bluetooth, then a wired headset, then the earpiece.
        val target =
            if (on) endpoints.firstOrNull { it.type == CallEndpointCompat.TYPE_SPEAKER }
            else listOf(
                CallEndpointCompat.TYPE_BLUETOOTH,
                CallEndpointCompat.TYPE_WIRED_HEADSET,
                CallEndpointCompat.TYPE_EARPIECE,
            ).firstNotNullOfOrNull { type -> endpoints.firstOrNull { it.type == type } }
        // With endpoints [EARPIECE, BLUETOOTH] and on = false, the target is BLUETOOTH. With on =
        // true and no speaker endpoint, the target is null and the route stays as it is.
        if (target == null) return
        lifecycleScope.launch {
            setSpeakerEndpoint(scope, target, on)
        }
    }

    /**
     * Disconnects through Telecom when control exists, then marks the call ended. Telecom's
     * onDisconnect can also reach markEnded, but the ENDED check makes every call after the first
     * a no-op.
     */
    internal fun end(cause: Int, reason: String) {
        lifecycleScope.launch {
            control?.disconnect(DisconnectCause(cause))
            markEnded(reason)
        }
    }

    /**
     * A missing call or one already ENDED returns at once, so the teardown and the report happen
     * once per call.
     */
    private fun markEnded(reason: String) {
        val call = VoiceCallState.call.value ?: return
        if (call.status == VoiceCall.Status.ENDED) return
        // The timeout and the conversation are cancelled before the speech objects are released.
        ringTimeout?.cancel()
        conversation?.cancel()
        speaker?.shutdown()
        listener?.destroy()
        speaker = null
        listener = null

        val endedAt = System.currentTimeMillis()
        // endOutcome combines any outcome the conversation already set, the end reason and whether
        // the call was answered.
        val outcome = CallReports.endOutcome(VoiceCallState.call.value?.outcome, reason, call.answeredAt != null)
        // overLock is set only for an answered call or one ended with reason "buttons". ring()
        // clears it, the mute and the result for the next call.
        VoiceCallState.setOverLock(reason == "buttons" || call.answeredAt != null)
        VoiceCallState.update {
            it.copy(
                status = VoiceCall.Status.ENDED,
                endedAt = endedAt,
                endReason = reason,
                phase = null,
                partial = "",
                outcome = outcome,
            )
        }
        Log.i(TAG, "ended ${call.callId} reason=$reason")
        // This ENDED snapshot is what the report describes.
        val ended = VoiceCallState.call.value!!
        // Captured here because the next ring sets result back to null while an upload may still
        // be running.
        val usage = result

        // The recording stops before it is reported.
        val audio = recorder?.stop()
        recorder = null
        // Once control is cleared, later answer, end or setSpeaker calls skip Telecom.
        control = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        // Only the noAnswer reason posts a missed-call notification. It uses its own id, so
        // stopForeground does not remove it.
        if (reason == "noAnswer") notifications().notify(MISSED_NOTIFICATION_ID, missedNotification(call))

        // Without audio the report goes out now and the service stops. With audio, finishEndedCall
        // takes over on the uploads scope.
        if (audio == null) {
            sendReport(ended, usage, null)
            stopSelf()
            return
        }

        uploads.launch { finishEndedCall(audio, ended, usage) }
    }

    /**
     * A missing ConnectivityManager counts as online, and a missing active network counts as
     * offline. Otherwise the network must offer internet access and be validated.
     */
    internal fun isOnline(): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * audioPath is null when nothing was recorded. The report is sent under the id that reportId
     * gives for this ended call.
     */
    internal fun sendReport(ended: VoiceCall, usage: ConversationResult?, audioPath: String?) {
        val data = CallReports.reportData(ended, usage, audioPath)
        Log.i(TAG, "reportCall ${ended.callId} outcome=${data["outcome"]} endReason=${data["endReason"]} audio=${audioPath != null}")
        reports.send(CallReports.REPORT, CallReports.reportId(ended), data)
    }

    // ── Android UI ────────────────────────────────────────────────────────────

    private fun notifications(): NotificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun caller(call: VoiceCall): Person =
        Person.Builder().setName(call.callerName).setImportant(true).build()

    /**
     * Opens the launcher activity with ACTION_OPEN_CALL. The request codes 1, 2, 5 and 7 keep each
     * PendingIntent separate, because intents that differ only in request code would otherwise
     * share one PendingIntent and FLAG_UPDATE_CURRENT would overwrite it.
     */
    private fun openApp(requestCode: Int): PendingIntent {
        val launch = packageManager.getLaunchIntentForPackage(packageName)!!.apply {
            action = ACTION_OPEN_CALL
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        return PendingIntent.getActivity(
            this,
            requestCode,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Request codes 3, 4 and 6 keep the decline, answer and hang-up intents apart; only the answer
     * intent carries via=notification.
     */
    private fun serviceAction(action: String, requestCode: Int, extra: Pair<String, String>? = null): PendingIntent {
        val intent = Intent(this, VoiceCallService::class.java).setAction(action)
        extra?.let { intent.putExtra(it.first, it.second) }
        return PendingIntent.getService(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * A blank trip number gives the subtitle without a number.
     */
    private fun subtitle(call: VoiceCall): String =
        if (call.tripNumber.isNotBlank()) "Pregunta sobre tu viaje ${call.tripNumber}" else "Pregunta sobre tu viaje"

    /**
     * The full-screen intent can show the call over the lock screen, and FLAG_INSISTENT repeats
     * the channel sound until the notification is answered or removed.
     */
    private fun ringingNotification(call: VoiceCall): Notification =
        Notification.Builder(this, RINGING_CHANNEL)
            .setSmallIcon(appIcon())
            .setContentTitle(call.callerName)
            .setContentText(subtitle(call))
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setFullScreenIntent(openApp(1), true)
            .setContentIntent(openApp(2))
            .setStyle(
                Notification.CallStyle.forIncomingCall(
                    caller(call),
                    serviceAction(ACTION_DECLINE, 3),
                    serviceAction(ACTION_ANSWER, 4, EXTRA_VIA to "notification"),
                ),
            )
            .build()
            .apply { flags = flags or Notification.FLAG_INSISTENT }

    /**
     * The chronometer counts from answeredAt, or from now when that is missing.
     */
    private fun ongoingNotification(call: VoiceCall): Notification =
        Notification.Builder(this, ONGOING_CHANNEL)
            .setSmallIcon(appIcon())
            .setContentTitle(call.callerName)
            .setContentText(subtitle(call))
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setUsesChronometer(true)
            .setWhen(call.answeredAt ?: System.currentTimeMillis())
            .setContentIntent(openApp(5))
            .setStyle(Notification.CallStyle.forOngoingCall(caller(call), serviceAction(ACTION_HANG_UP, 6)))
            .build()

    /**
     * Tapping opens the app and removes the notification; the text depends on the call's purpose.
     */
    private fun missedNotification(call: VoiceCall): Notification =
        Notification.Builder(this, MISSED_CHANNEL)
            .setSmallIcon(appIcon())
            .setContentTitle("Llamada perdida de ${call.callerName}")
            .setContentText(missedText(call.purpose))
            .setCategory(Notification.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setContentIntent(openApp(7))
            .build()

    private fun appIcon(): Icon = Icon.createWithResource(this, applicationInfo.icon)

    companion object {
        const val ACTION_ANSWER = "com.lorvitro.kashmir.voicecall.ANSWER"
        const val ACTION_DECLINE = "com.lorvitro.kashmir.voicecall.DECLINE"
        const val ACTION_HANG_UP = "com.lorvitro.kashmir.voicecall.HANG_UP"
        const val ACTION_MUTE = "com.lorvitro.kashmir.voicecall.MUTE"
        const val ACTION_OPEN_CALL = "com.lorvitro.kashmir.voicecall.OPEN_CALL"
        const val ACTION_RING = "com.lorvitro.kashmir.voicecall.RING"
        const val ACTION_SPEAKER = "com.lorvitro.kashmir.voicecall.SPEAKER"
        const val AUDIO_UPLOAD_TIMEOUT_MS = 30_000L
        const val EXTRA_DATA = "data"
        const val EXTRA_ON = "on"
        const val EXTRA_REASON = "reason"
        const val EXTRA_VIA = "via"
        private const val MISSED_CHANNEL = "voiceCallMissed"
        // Different ids keep the missed-call notification apart from the foreground notification
        // that markEnded removes.
        private const val MISSED_NOTIFICATION_ID = 4702
        private const val NOTIFICATION_ID = 4701
        private const val ONGOING_CHANNEL = "voiceCallOngoing"
        private const val RINGING_CHANNEL = "voiceCallRinging"
        const val ROUTE_BLUETOOTH = "Bluetooth del cami\u00f3n"
        private const val TAG = "KashmirVoiceCall"
        // With 2 attempts, addToTelecom retries once after TELECOM_RETRY_DELAY_MS.
        const val TELECOM_ATTEMPTS = 2
        const val TELECOM_RETRY_DELAY_MS = 500L

        // Uploads outlive the service that started them.
        private val uploads = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        internal val main = Handler(Looper.getMainLooper())

        // Earpiece, Bluetooth, wired headset and speaker get fixed labels; any other type shows
        // the endpoint's own name.
        fun routeLabel(endpoint: CallEndpointCompat): String = when (endpoint.type) {
            CallEndpointCompat.TYPE_EARPIECE -> "Tel\u00e9fono"
            CallEndpointCompat.TYPE_BLUETOOTH -> ROUTE_BLUETOOTH
            CallEndpointCompat.TYPE_WIRED_HEADSET -> "Aud\u00edfonos"
            CallEndpointCompat.TYPE_SPEAKER -> "Altavoz"
            else -> endpoint.name.toString()
        }

        // Any purpose not listed gets the generic text.
        fun missedText(purpose: String): String = when (purpose) {
            "stoppedQuestion" -> "Te detuviste. Toca para responder."
            "combinedQuestion" -> "Te detuviste fuera de la ruta. Toca para responder."
            "offRouteQuestion" -> "Saliste de la ruta. Toca para responder."
            else -> "Toca para responder."
        }

        // Sound, vibration and importance apply when a channel is first created; the system keeps
        // the existing settings when a channel is created again.
        fun createChannels(context: Context) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val ringing = NotificationChannel(
                RINGING_CHANNEL,
                "Llamadas de la central",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Suena cuando la central te pregunta algo de tu viaje."
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            val ongoing = NotificationChannel(
                ONGOING_CHANNEL,
                "Llamada en curso",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                // The ongoing call channel is silent, so updating the notification during the call
                // makes no sound.
                setSound(null, null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            val missed = NotificationChannel(
                MISSED_CHANNEL,
                "Llamadas perdidas",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            manager.createNotificationChannels(listOf(ringing, ongoing, missed))
        }

        // Booleans stay booleans so getBooleanExtra can read them; every other value is stored as
        // its string form.
        fun send(context: Context, action: String, extras: Map<String, Any> = emptyMap()) {
            val intent = Intent(context, VoiceCallService::class.java).setAction(action)
            extras.forEach { (key, value) ->
                if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value.toString())
            }
            context.startService(intent)
        }

        // startForegroundService requires the service to call startForeground soon after it
        // starts, and both ring and stopIfIdle do so.
        fun startRinging(context: Context, data: HashMap<String, String>) {
            val intent = Intent(context, VoiceCallService::class.java)
                .setAction(ACTION_RING)
                .putExtra(EXTRA_DATA, data)
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
