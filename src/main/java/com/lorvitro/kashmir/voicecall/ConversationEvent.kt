/*
 * Events a conversation emits as it runs, as one sealed type so a when over them can cover every
 * case.
 */
package com.lorvitro.kashmir.voicecall

sealed class ConversationEvent {
    data class Phase(val phase: String) : ConversationEvent()
    /** Live partial speech transcript. */
    data class Partial(val text: String) : ConversationEvent()
    data class Said(val turn: Turn) : ConversationEvent()
    data class Understood(val classification: Classification) : ConversationEvent()
    /** A reply action finished. */
    data class Replied(val action: String) : ConversationEvent()
}
