/*
 * Holds the full state of one voice call in an immutable data class. Every field is a val, so any
 * change of state means building a new instance, for example with the generated copy. fromPush
 * builds the RINGING starting point from a push payload, and toMap flattens the call into a
 * string-keyed map. In that map, turns and classification are also converted with their own toMap.
 */
package com.lorvitro.kashmir.voicecall

/**
 * State of one voice call.
 *
 * Lifecycle: RINGING -> ACTIVE -> ENDED.
 */
data class VoiceCall(
    // --- from the push ---
    val callId: String,
    val tripId: String,
    val tripNumber: String,
    val callerName: String,
    val purpose: String,
    val episodeId: String,
    val level: String,
    val speech: String,
    val askedAt: String,
    val answerBy: String,
    val ringSec: Int,
    val sentAt: Long?,
    val receivedAt: Long?,

    // --- lifecycle (RINGING -> ACTIVE -> ENDED) ---
    val status: Status,
    val ringAt: Long,
    val answeredAt: Long? = null,
    val answeredVia: String? = null,
    val endedAt: Long? = null,
    val endReason: String? = null,
    val error: String? = null,

    // --- live ---
    val phase: String? = null,
    val partial: String = "",
    /** conversation so far */
    val turns: List<Turn> = emptyList(),
    val muted: Boolean = false,
    val audioRoute: String? = null,
    /** speakerphone on */
    val speakerOn: Boolean = false,

    // --- post-call ---
    val outcome: String? = null,
    val classification: Classification? = null,
    val appLatencyMs: Long? = null,
    val replyAction: String? = null,
    val levelUsed: String? = null,
) {
    /**
     * toMap writes these names in lower case, for example ACTIVE becomes "active". Renaming a
     * constant therefore changes the value readers of that map see.
     */
    enum class Status { RINGING, ACTIVE, ENDED }

    /** Map form of this call; the status is given in lower case. */
    fun toMap(): Map<String, Any?> = mapOf(
        "callId" to callId,
        "tripId" to tripId,
        "tripNumber" to tripNumber,
        "callerName" to callerName,
        "purpose" to purpose,
        "episodeId" to episodeId,
        "level" to level,
        "speech" to speech,
        "askedAt" to askedAt,
        "answerBy" to answerBy,
        "ringSec" to ringSec,
        "sentAt" to sentAt,
        "receivedAt" to receivedAt,
        "status" to status.name.lowercase(),
        "ringAt" to ringAt,
        "answeredAt" to answeredAt,
        "answeredVia" to answeredVia,
        "endedAt" to endedAt,
        "endReason" to endReason,
        "error" to error,
        "phase" to phase,
        "partial" to partial,
        "turns" to turns.map { it.toMap() },
        "muted" to muted,
        "audioRoute" to audioRoute,
        "speakerOn" to speakerOn,
        "outcome" to outcome,
        "classification" to classification?.toMap(),
        "appLatencyMs" to appLatencyMs,
        "replyAction" to replyAction,
        "levelUsed" to levelUsed,
    )

    /**
     * fromPush turns each missing push key into an empty string, and a blank callerName becomes
     * "Central". ringSec "200" gives 120 and "5" gives 10, while "abc" or a missing key gives 45.
     * sentAt and receivedAt stay null when absent or not numeric. The live and post-call fields
     * take their constructor defaults, and ringAt is the caller's now, not a value from the push.
     */
    companion object {
        /** Builds a RINGING call from a push data payload; ringSec is clamped to 10..120 and defaults to 45. */
        fun fromPush(data: Map<String, String>, now: Long): VoiceCall = VoiceCall(
            callId = data["callId"].orEmpty(),
            tripId = data["tripId"].orEmpty(),
            tripNumber = data["tripNumber"].orEmpty(),
            callerName = data["callerName"].orEmpty().ifBlank { "Central" },
            purpose = data["purpose"].orEmpty(),
            episodeId = data["episodeId"].orEmpty(),
            level = data["level"].orEmpty(),
            speech = data["speech"].orEmpty(),
            askedAt = data["askedAt"].orEmpty(),
            answerBy = data["answerBy"].orEmpty(),
            ringSec = data["ringSec"]?.toIntOrNull()?.coerceIn(10, 120) ?: 45,
            sentAt = data["sentAt"]?.toLongOrNull(),
            receivedAt = data["receivedAt"]?.toLongOrNull(),
            status = Status.RINGING,
            ringAt = now,
        )
    }
}
