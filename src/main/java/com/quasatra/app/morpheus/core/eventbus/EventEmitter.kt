/*
 * The event bus: listeners subscribe to a channel, optionally only for some event types
 * (events, or hookEvent for app hooks); publish calls each matching listener of the channel in
 * turn, in the publisher's coroutine. subscribeWithChannel suspends for as long as the
 * subscription lives; the listener stays until unsubscribeWithChannel removes it.
 */
package com.quasatra.app.morpheus.core.eventbus

import com.quasatra.app.morpheus.model.EventPayload
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.awaitCancellation

class SubscribeOption(
    val id: String = "",
    val events: List<String> = emptyList(),
    val hookEvent: List<String> = emptyList(),
    val appId: String = "",
)

interface IEventEmitter {
    suspend fun subscribeWithChannel(
        channel: String,
        option: SubscribeOption,
        listener: suspend (EventPayload) -> Unit,
    )

    fun unsubscribeWithChannel(channel: String, listener: suspend (EventPayload) -> Unit)

    suspend fun publish(channel: String, eventPayload: EventPayload)
}

object EventEmitter : IEventEmitter {
    private class Subscriber(val option: SubscribeOption, val listener: suspend (EventPayload) -> Unit)

    private val channels = ConcurrentHashMap<String, CopyOnWriteArrayList<Subscriber>>()

    override suspend fun subscribeWithChannel(
        channel: String,
        option: SubscribeOption,
        listener: suspend (EventPayload) -> Unit,
    ) {
        channels.computeIfAbsent(channel) { CopyOnWriteArrayList() }.add(Subscriber(option, listener))
        awaitCancellation()
    }

    override fun unsubscribeWithChannel(channel: String, listener: suspend (EventPayload) -> Unit) {
        channels[channel]?.removeAll { it.listener == listener }
    }

    override suspend fun publish(channel: String, eventPayload: EventPayload) {
        channels[channel]?.forEach { subscriber ->
            val types = subscriber.option.events + subscriber.option.hookEvent
            if (types.isEmpty() || eventPayload.type in types) {
                subscriber.listener(eventPayload)
            }
        }
    }
}
