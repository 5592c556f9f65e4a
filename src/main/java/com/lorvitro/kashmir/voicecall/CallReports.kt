/*
 * Builds the maps written for a voice call: one per transcript turn and one summary report, each
 * wrapped by requestDocument with its type, uid, pending status and server timestamp. Millisecond
 * times pass through time, so null stays null, and a missing usage result falls back to estimates
 * or zeros.
 */
package com.lorvitro.kashmir.voicecall

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import java.util.Date

/** Report schemas and builders. */
object CallReports {
    const val REPORT = "reportCall"
    const val TRANSCRIPT = "reportCallTranscript"

    /**
     * A null millisecond value yields null rather than a timestamp.
     */
    fun time(ms: Long?): Timestamp? = ms?.let { Timestamp(Date(it)) }

    /**
     * An explicit conversation outcome always wins; otherwise endReason picks it, e.g. reason
     * "hangup" with answered true gives "unintelligible", false gives "noAnswer".
     */
    fun endOutcome(conversationOutcome: String?, endReason: String, answered: Boolean): String =
        conversationOutcome
            ?: when (endReason) {
                "declined" -> "declined"
                "buttons" -> "switchedToButtons"
                else -> if (answered) "unintelligible" else "noAnswer"
            }

    /**
     * For callId "c1" and turn seq 3 this gives "c1-t3".
     */
    fun transcriptId(call: VoiceCall, turn: Turn) = "${call.callId}-t${turn.seq}"
    fun reportId(call: VoiceCall) = "${call.callId}-report"

    fun transcriptData(call: VoiceCall, turn: Turn): Map<String, Any?> = mapOf(
        "tripId" to call.tripId,
        "callId" to call.callId,
        "seq" to turn.seq,
        "who" to turn.who,
        "text" to turn.text,
        "at" to time(turn.at),
    )

    /** Storage object path of the call audio. */
    fun audioPath(clientId: String, call: VoiceCall) = "calls/${clientId}/${call.tripId}/${call.callId}.ogg"

    /**
     * sttMillis becomes seconds, e.g. 2500 becomes 2.5; audio-out and token counts are always
     * written as zero.
     */
    fun reportData(call: VoiceCall, usage: ConversationResult?, audioPath: String? = null): Map<String, Any?> {
        // levelUsed wins; else level, unless blank, in which case "deviceSpeech".
        val level = call.levelUsed ?: call.level.ifBlank { "deviceSpeech" }
        // Without usage data, estimate TTS characters from the agent turns.
        val ttsChars = usage?.ttsChars ?: call.turns.filter { it.who == "agent" }.sumOf { it.text.length }
        // Latency outside 0..600000 ms is dropped.
        val appLatency = call.appLatencyMs?.takeIf { it in 0..600_000 }
        return mapOf(
            "tripId" to call.tripId,
            "callId" to call.callId,
            "level" to level,
            "channel" to "app",
            "ringStartedAt" to time(call.ringAt),
            "answeredAt" to time(call.answeredAt),
            "endedAt" to time(call.endedAt),
            "outcome" to call.outcome,
            "endReason" to call.endReason,
            "transcript" to call.turns.map { mapOf("who" to it.who, "text" to it.text) },
            "localClassification" to null,
            "audioPath" to audioPath,
            "usage" to mapOf(
                "ttsChars" to ttsChars,
                "sttSeconds" to ((usage?.sttMillis ?: 0L) / 1000.0),
                "modelAudioInSeconds" to (usage?.modelSeconds ?: 0.0),
                "modelAudioOutSeconds" to 0.0,
                "modelInputTokens" to 0,
                "modelOutputTokens" to 0,
            ),
            "appLatencyMs" to appLatency,
        )
    }

    /**
     * createdAt is filled in by Firestore at write time, not taken from the device clock.
     */
    fun requestDocument(type: String, uid: String, data: Map<String, Any?>): Map<String, Any?> = mapOf(
        "type" to type,
        "data" to data,
        "uid" to uid,
        "createdAt" to FieldValue.serverTimestamp(),
        "status" to "pending",
    )
}
