package com.lorvitro.kashmir.voicecall

/**
 * modelSeconds, firstAgentAt and networkLost have defaults and may be omitted. ttsChars and
 * sttMillis feed the report's usage map.
 */
data class ConversationResult(
    val outcome: String,
    val classification: Classification?,
    val transcript: String,
    /** TTS characters spoken (cost telemetry). */
    val ttsChars: Int,
    /** On-device speech-recognition time across the conversation (cost telemetry). */
    val sttMillis: Long,
    /** Time of the first heard speech; null when nothing was heard. */
    val firstTranscriptAt: Long?,
    /** Total model audio-in seconds across the conversation. */
    val modelSeconds: Double = 0.0,
    /** Time of the first agent turn. */
    val firstAgentAt: Long? = null,
    /** Set when the network was lost during the call. */
    val networkLost: Boolean = false,
)
