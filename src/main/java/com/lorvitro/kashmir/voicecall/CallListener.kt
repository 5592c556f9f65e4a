package com.lorvitro.kashmir.voicecall

/** Listens for one caller turn, reporting partial transcripts along the way. */
interface CallListener {
    /**
     * onPartial receives interim transcripts before the final result is returned.
     */
    suspend fun listen(onPartial: (String) -> Unit): Heard
}
