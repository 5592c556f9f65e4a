/*
 * Exposes the listener's availability query as a no-argument function value.
 */
package com.lorvitro.kashmir.voicecall

/**
 * Reference to [AndroidCallListener.available].
 */
internal class AvailableCheck(private val listener: AndroidCallListener) : () -> Boolean {
    /**
     * Asks the listener again on each invocation; no result is stored.
     */
    override fun invoke(): Boolean = listener.available()
}
