package com.lorvitro.kashmir.voicecall

/** Tag for the voice-call pipeline's own Logcat lines. */
private const val TAG = "KashmirVoiceCall"

// SpeechRecognizer error codes, named so the mapping stays self-documenting.
/** No language pack for the request. */
private const val ERROR_LANGUAGE_NOT_SUPPORTED = 12

/** No language pack available offline. */
private const val ERROR_LANGUAGE_UNAVAILABLE = 13

/** Recognizer error names meaning the offline language is unavailable. */
internal val OFFLINE_UNAVAILABLE = setOf("languageNotSupported", "languageUnavailable")

/** Recognizer error names that are not treated as a source failure. */
internal val NOT_SOURCE_ERRORS = setOf("noMatch", "speechTimeout") + OFFLINE_UNAVAILABLE
