package com.lorvitro.kashmir.voicecall

import android.util.Log

/**
 * Waits for the result of a turn's transcript and reads the reply's action and speech.
 */
class BackendReplySource(
    private val service: VoiceCallService,
    private val call: VoiceCall,
) : ReplySource {

    override suspend fun await(turn: Turn): Reply? {
        // Keyed by this call's transcript id for the given turn.
        val result = service.reports.awaitResult(CallReports.transcriptId(call, turn))
            ?: return null
        // A missing or mistyped reply, action or speech yields null instead of throwing.
        val reply = result["reply"] as? Map<*, *> ?: return null
        val action = reply["action"] as? String ?: return null
        val speech = reply["speech"] as? String ?: return null
        Log.i(TAG, "reply ${call.callId} seq=${turn.seq} action=$action")
        return Reply(action, speech)
    }
}
