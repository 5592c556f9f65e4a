/*
 * Exposes the system wall clock as a singleton function returning epoch milliseconds.
 */
package com.lorvitro.kashmir.voicecall

/**
 * Reference to [System.currentTimeMillis].
 */
internal object CurrentTimeMillis : () -> Long {
    /**
     * Each invocation reads the clock afresh.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
