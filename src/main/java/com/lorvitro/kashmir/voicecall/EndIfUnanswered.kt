package com.lorvitro.kashmir.voicecall

import android.telecom.DisconnectCause
import android.util.Log
import kotlinx.coroutines.delay

/**
 * Ends the call if it is still ringing once its ring time has passed.
 */
internal suspend fun VoiceCallService.endIfUnanswered(call: VoiceCall) {
    // ringSec is in seconds; for example, 30 waits 30,000 ms.
    delay(call.ringSec * 1000L)
    // A call that was answered or ended is left alone.
    if (VoiceCallState.call.value?.status == VoiceCall.Status.RINGING) {
        Log.i(TAG, "no answer after ${call.ringSec} s")
        end(DisconnectCause.MISSED, "noAnswer")
    }
}
