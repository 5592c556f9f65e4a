package com.dorbefen.locationmanager.kotlin

import java.util.concurrent.atomic.AtomicBoolean

/** Handle of a registration; [close] runs the close action once, later calls do nothing. */
class EventSubscription(private val onClose: () -> Unit) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    override fun close() {
        if (closed.compareAndSet(false, true)) onClose()
    }
}
