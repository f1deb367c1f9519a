/*
 * A data-store handler unit. It listens on its processor's channel for its bind event; the
 * event's "path" (under the processor's rootDataStorePath), "value" and "index" say the change.
 * After the change it publishes its after event (with the same payload) on that channel and a
 * RUN_ACTION_AFTER on the "system" channel. Its state is the last event it applied.
 */
package com.quasatra.app.morpheus.machine.processorunit.datastorehandler

import co.touchlab.kermit.Logger
import com.quasatra.app.morpheus.core.AppGlobal
import com.quasatra.app.morpheus.core.eventbus.SubscribeOption
import com.quasatra.app.morpheus.logger.DCLogger
import com.quasatra.app.morpheus.logger.LogLevel
import com.quasatra.app.morpheus.machine.ContextBase
import com.quasatra.app.morpheus.machine.DCMachine
import com.quasatra.app.morpheus.machine.infra.publishRunAfterToSystemChannel
import com.quasatra.app.morpheus.misc.serializetion.toJsonElement
import com.quasatra.app.morpheus.model.EventPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Each bind event is an event type name matched against the incoming event's type, and its After
 * partner is the type published once that change succeeds; a null bind event is left out of the
 * subscription filter, and if all five are null the filter is empty, which EventEmitter treats as
 * accepting every event on the channel, so handle then drops each one.
 */
class DataStoreHandlerContext(
    override val id: String,
    override val appGlobal: AppGlobal,
    val subscriptionChannel: String,
    val bindSetDataEvent: String? = null,
    val bindSetDataAfterEvent: String? = null,
    val bindDeleteDataEvent: String? = null,
    val bindDeleteDataAfterEvent: String? = null,
    val bindInsertArrayDataEvent: String? = null,
    val bindInsertArrayDataAfterEvent: String? = null,
    val bindEmptyDataEvent: String? = null,
    val bindEmptyDataAfterEvent: String? = null,
    val bindPushArrayDataEvent: String? = null,
    val bindPushArrayDataAfterEvent: String? = null,
) : ContextBase() {
    override val parent: String? = null
}

internal class DataStoreHandlerMachine(
    override val context: DataStoreHandlerContext,
    private val rootDataStorePath: String,
) : DCMachine<EventPayload?, DataStoreHandlerContext, EventPayload>() {
    /**
     * Holds only the subscription coroutine; stop cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Null until the first event that changes the store; failed or unmatched events leave it as it
     * was.
     */
    override val machineState = MutableStateFlow<EventPayload?>(null)
    /**
     * Kept in a field so subscribe and unsubscribe get the same lambda instance; EventEmitter
     * removes a subscriber by comparing listeners, so a fresh lambda would never match.
     */
    private val listener: suspend (EventPayload) -> Unit = { handle(it) }

    /** Subscribed when start returns, so events published right after reach the unit. */
    fun start() {
        val bindEvents = with(context) {
            listOfNotNull(bindSetDataEvent, bindDeleteDataEvent, bindInsertArrayDataEvent, bindEmptyDataEvent, bindPushArrayDataEvent)
        }
        // The coroutine stays suspended in awaitCancellation until scope.cancel.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            context.appGlobal.eventEmitter.subscribeWithChannel(
                context.subscriptionChannel,
                SubscribeOption(id = context.id, events = bindEvents),
                listener,
            )
        }
    }

    override fun stop() {
        // Must come before or along with cancel: cancelling the scope alone leaves the subscriber
        // in EventEmitter's list, and it would still be called.
        context.appGlobal.eventEmitter.unsubscribeWithChannel(context.subscriptionChannel, listener)
        scope.cancel()
    }

    private suspend fun handle(event: EventPayload) {
        // For example, root "cart" and payload path "items.0" give "cart.items.0"; an empty root
        // and "user" give "user"; a missing or non-primitive path leaves only the root.
        val path = listOf(rootDataStorePath, (event.payload["path"].toJsonElement() as? JsonPrimitive)?.contentOrNull.orEmpty())
            .filter { it.isNotEmpty() }
            .joinToString(".")
        val value = event.payload["value"].toJsonElement()
        val store = context.appGlobal.innerDataStore
        val afterEvent = try {
            with(context) {
                // Branches are tried in order, so if two bind names are equal the first one wins;
                // a type matching none returns without touching the store, the state or either
                // publish.
                when (event.type) {
                    bindSetDataEvent -> bindSetDataAfterEvent.also { store.setData(path, value) }
                    bindDeleteDataEvent -> bindDeleteDataAfterEvent.also { store.deleteData(path) }
                    bindEmptyDataEvent -> bindEmptyDataAfterEvent.also { store.emptyData(path) }
                    bindPushArrayDataEvent -> bindPushArrayDataAfterEvent.also { store.pushArrayData(path, value) }
                    bindInsertArrayDataEvent -> bindInsertArrayDataAfterEvent.also {
                        // A missing or non-integer index throws here, before the store is touched.
                        val index = (event.payload["index"].toJsonElement() as? JsonPrimitive)?.intOrNull
                            ?: throw IllegalArgumentException("insertArrayData index is missing")
                        store.insertArrayData(path, value, index)
                    }
                    else -> return
                }
            }
        } catch (e: RuntimeException) {
            // Any runtime failure, such as the missing index above or a store call rejecting the
            // path or index, drops the event: no state change and no publishing.
            if (DCLogger.ensure(LogLevel.Error)) {
                Logger.e { "[KERNEL] unit ${context.id} could not apply ${event.type}: $e" }
            }
            return
        }
        machineState.value = event
        afterEvent?.let {
            // publish runs the channel's listeners in turn, so handle suspends until they finish.
            context.appGlobal.eventEmitter.publish(context.subscriptionChannel, EventPayload(it, event.payload))
        }
        // Sent after every applied change, even when this operation has no after event.
        context.publishRunAfterToSystemChannel(event.type, context.subscriptionChannel)
    }
}
