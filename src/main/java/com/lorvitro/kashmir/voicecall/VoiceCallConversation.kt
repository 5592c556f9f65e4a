package com.lorvitro.kashmir.voicecall

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The dialer's conversation in full, with speech, listening and replies behind
 * seams: the session ([CallSpeaker], [CallListener], [ReplySource]), the gate
 * ([canListen]), the network ([isOnline]), the mute control ([muted]) and the
 * clock ([now]). It speaks the intro and the question, listens turn by turn,
 * and makes every reply wait visible — a filler, timed, and a closing line.
 */
class VoiceCallConversation(
    private val purpose: String,
    private val question: String,
    private val speaker: CallSpeaker,
    private val listener: CallListener,
    val replies: ReplySource,
    private val canListen: () -> Boolean,
    private val isOnline: () -> Boolean = { true },
    private val muted: StateFlow<Boolean>,
    private val now: () -> Long,
    private val onEvent: (ConversationEvent) -> Unit,
    private val fillerAfterMs: Long = REPLY_FILLER_MS,
    private val replyTimeoutMs: Long = REPLY_TIMEOUT_MS,
) {
    // Ever-increasing turn number, shared by agent and operator turns.
    private var seq = 0
    // Holds only the operator's words; agent lines never enter the transcript.
    private val said = mutableListOf<String>()
    private var ttsChars = 0
    private var sttMillis = 0L
    private var firstTranscriptAt: Long? = null
    private var networkTrouble = false

    suspend fun run(): ConversationResult {
        val ask = question.ifBlank { defaultQuestion(purpose) }
        say(INTRO)
        say(ask)
        // Checked once, after the intro and question have already been spoken.
        if (!canListen()) {
            say(NO_MICROPHONE)
            return result("unintelligible", null)
        }
        var misses = 0
        while (true) {
            // Suspends while muted; returns at once if not muted.
            muted.first { !it }
            onEvent(ConversationEvent.Phase("listening"))
            val heard = listener.listen { onEvent(ConversationEvent.Partial(it)) }
            sttMillis += heard.listenedMs
            // Clears the live partial text once listening ends.
            onEvent(ConversationEvent.Partial(""))

            // An interrupted listen is not a miss; it goes straight back to listening.
            if (heard.interrupted) continue

            // Recorded here but only reported when the call gives up on silence.
            if (heard.error in NETWORK_ERRORS) networkTrouble = true
            val text = heard.text?.trim().orEmpty()
            if (text.isEmpty()) {
                misses += 1
                // The miss count never resets and is shared with retry replies, so one silence
                // plus one retry also ends the call.
                if (misses >= 2) {
                    say(GIVE_UP)
                    return result("unintelligible", null, networkTrouble)
                }
                say(ask)
                continue
            }
            // Set once, on the first non-empty transcript.
            if (firstTranscriptAt == null) firstTranscriptAt = now()
            said.add(text)

            val turn = turn("operator", text)
            onEvent(ConversationEvent.Phase("thinking"))
            val reply = awaitReply(turn)

            if (reply == null) {
                // No reply in time: close politely and report whether we were offline.
                say(NO_REPLY)
                // Online state is sampled at the moment the wait ran out.
                return result("answered", null, offline = !isOnline())
            }
            if (reply.action == "confirm") {
                onEvent(ConversationEvent.Replied("confirm"))
                say(reply.speech)
                return result("answered", null)
            }
            if (reply.action == "end") {
                // The reply ends the call: the close speaks and the call ends.
                onEvent(ConversationEvent.Replied("end"))
                say(reply.speech)
                return result("unintelligible", null)
            }
            misses += 1
            if (misses >= 2) {
                say(GIVE_UP)
                return result("unintelligible", null)
            }
            onEvent(ConversationEvent.Replied("retry"))
            say(reply.speech)
        }
    }

    /**
     * Waits for the reply to [turn]. A slow reply gets a spoken filler after
     * [fillerAfterMs]; if no reply comes within [replyTimeoutMs] of the turn,
     * the fetch is cancelled and null is returned.
     */
    private suspend fun awaitReply(turn: Turn): Reply? = coroutineScope {
        val sentAt = now()
        // The fetch goes out at the turn, not at the silence: a reply that comes
        // before the filler is spoken without it, and the timeout counts from here.
        val pending = async { replies.await(turn) }

        val early = withTimeoutOrNull(fillerAfterMs) { pending.await() }
        if (early != null) return@coroutineScope early
        // The reply can land just as the first wait times out; use it rather than speak the
        // filler.
        if (pending.isCompleted) return@coroutineScope pending.await()

        say(FILLER)
        // Filler speech counts against the ceiling: a 2000 ms wait plus 1500 ms of filler leaves
        // 10000 − 3500 = 6500 ms.
        val left = replyTimeoutMs - (now() - sentAt)
        val reply = if (left <= 0) null else withTimeoutOrNull(left) { pending.await() }
        // coroutineScope waits for its children, so an uncancelled fetch would hold this return
        // open.
        if (reply == null) pending.cancel()
        reply
    }

    private suspend fun say(text: String) {
        onEvent(ConversationEvent.Phase("speaking"))
        turn("agent", text)
        // Counts every spoken line, including fillers and repeated questions.
        ttsChars += text.length
        speaker.speak(text)
    }

    private fun turn(who: String, text: String): Turn {
        seq += 1
        val t = Turn(seq, who, text, now())
        onEvent(ConversationEvent.Said(t))
        return t
    }

    private fun result(
        outcome: String,
        classification: Classification?,
        offline: Boolean = false,
    ) = ConversationResult(
        outcome = outcome,
        classification = classification,
        transcript = said.joinToString(" "),
        ttsChars = ttsChars,
        sttMillis = sttMillis,
        firstTranscriptAt = firstTranscriptAt,
        networkLost = offline,
    )

    companion object {
        const val INTRO = "Llamada automática de tu central."
        const val NO_REPLY = "Gracias, lo registramos"
        // The filler speaks after this long without a reply.
        const val REPLY_FILLER_MS = 2_000L
        const val FILLER = "Un momento…"
        // The ceiling before the close.
        const val REPLY_TIMEOUT_MS = 10_000L
        const val GIVE_UP = "No te entendí. Contesta con los botones de la app."
        const val NO_MICROPHONE = "No puedo escucharte desde aquí. Contesta con los botones en la app."

        val NETWORK_ERRORS = setOf("network", "networkTimeout")

        fun defaultQuestion(purpose: String): String = when (purpose) {
            "stoppedQuestion" -> "Hola. Te detuviste. ¿Por qué te detuviste?"
            "combinedQuestion" -> "Hola. Te detuviste fuera de la ruta. ¿Qué pasó?"
            else -> "Hola. Saliste de la ruta. ¿Qué pasó?"
        }
    }
}
