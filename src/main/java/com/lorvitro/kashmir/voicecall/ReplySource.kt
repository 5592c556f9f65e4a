package com.lorvitro.kashmir.voicecall

/** Where the conversation gets the backend's reply to an operator turn. */
interface ReplySource {
    /** Suspends until the reply to [turn] arrives; null when there is none to give. */
    suspend fun await(turn: Turn): Reply?
}

/** The backend's reply: what to do next ("confirm", "end" or "retry") and the line to speak. */
data class Reply(val action: String, val speech: String)
