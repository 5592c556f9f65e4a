package com.lorvitro.kashmir.voicecall

/** Tag for the voice-call pipeline's own Logcat lines. */
internal const val TAG = "KashmirVoiceCall"

/** Recognizer error names meaning the offline language is unavailable. */
internal val OFFLINE_UNAVAILABLE = setOf("languageNotSupported", "languageUnavailable")

/** Recognizer error names that are not treated as a source failure. */
internal val NOT_SOURCE_ERRORS = setOf("noMatch", "speechTimeout") + OFFLINE_UNAVAILABLE
