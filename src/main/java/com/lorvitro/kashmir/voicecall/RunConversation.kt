package com.lorvitro.kashmir.voicecall

/**
 * Runs the answered call's conversation on the service: the push's purpose and speech as the
 * question, replies from the backend, events mirrored into the call state. Its result ends the
 * call through [VoiceCallService.finish].
 */
internal suspend fun runConversation(
    tts: AndroidCallSpeaker,
    stt: AndroidCallListener,
    call: VoiceCall,
    service: VoiceCallService,
) {
    val result = VoiceCallConversation(
        purpose = call.purpose,
        question = call.speech,
        speaker = tts,
        listener = stt,
        replies = BackendReplySource(service, call),
        canListen = AvailableCheck(stt),
        isOnline = OnlineCheck(service),
        muted = service.muted,
        now = CurrentTimeMillis,
        onEvent = { service.onConversation(call, it) },
    ).run()
    service.finish(call, result)
}
