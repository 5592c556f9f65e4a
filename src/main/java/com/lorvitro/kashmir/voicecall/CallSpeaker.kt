package com.lorvitro.kashmir.voicecall

/** Minimal speaking capability the engine needs. */
interface CallSpeaker {
    /**
     * Declared suspend, so it can only be called from a coroutine.
     */
    suspend fun speak(text: String)
}
