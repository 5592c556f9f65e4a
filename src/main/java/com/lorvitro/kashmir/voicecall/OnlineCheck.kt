/*
 * Exposes the service's online query as a no-argument Boolean function value.
 */
package com.lorvitro.kashmir.voicecall

/**
 * Reference to [VoiceCallService.isOnline].
 */
internal class OnlineCheck(private val service: VoiceCallService) : () -> Boolean {
    /**
     * Delegates to the service on each invocation; no result is stored.
     */
    override fun invoke(): Boolean = service.isOnline()
}
