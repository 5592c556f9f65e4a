package com.lorvitro.kashmir.voicecall

import java.io.File
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Uploads the recording (giving up after 30 s), deletes the local file, sends the
 * report, then stops the service if the call is still marked as ended.
 */
internal suspend fun VoiceCallService.finishEndedCall(
    audio: File,
    ended: VoiceCall,
    usage: ConversationResult?,
) {
    // On timeout url is null, and the report is still sent without it.
    val url = withTimeoutOrNull(VoiceCallService.AUDIO_UPLOAD_TIMEOUT_MS) {
        reports.uploadAudio(ended, audio)
    }
    audio.delete()
    sendReport(ended, usage, url)
    // Rechecked on the main thread, since the call state may have changed meanwhile.
    VoiceCallService.main.post { if (VoiceCallState.call.value?.status == VoiceCall.Status.ENDED) stopSelf() }
}
