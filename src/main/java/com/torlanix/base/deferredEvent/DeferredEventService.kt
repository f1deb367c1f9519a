/*
 * Holds an event that a screen should act on once it is in front again (posted while it may be
 * away; detectDeferredEvent takes it when the screen is resumed). Posting again before it is
 * taken keeps one event.
 */
package com.torlanix.base.deferredEvent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class DeferredEventService {
    private val pending = MutableStateFlow(false)

    fun post() {
        pending.value = true
    }

    /** Suspends until an event is pending, then takes it. */
    internal suspend fun awaitEvent() {
        pending.first { it }
        pending.value = false
    }
}
