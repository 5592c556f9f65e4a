/*
 * Immutable value pairing nullable text and error with timing fields and an interrupted flag.
 */
package com.lorvitro.kashmir.voicecall

/**
 * Only text has no default, so every construction must pass it.
 */
data class Heard(
    val text: String?,
    val error: String? = null,
    val speechStartAt: Long? = null,
    val listenedMs: Long = 0L,
    val interrupted: Boolean = false,
)
