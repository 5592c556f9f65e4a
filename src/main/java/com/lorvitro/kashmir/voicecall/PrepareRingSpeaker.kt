package com.lorvitro.kashmir.voicecall

/**
 * Prepares the call speaker while the call is ringing.
 */
internal suspend fun prepareRingSpeaker(speaker: AndroidCallSpeaker) {
    // The caller stays suspended until prepare() returns.
    speaker.prepare()
}
