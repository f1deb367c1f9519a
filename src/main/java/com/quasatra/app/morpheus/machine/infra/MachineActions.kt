/*
 * Turns processor definitions into running behaviour on a ContextBase: picking and guarding init
 * actions, publishing actions as events, wiring subscribers to event channels or data-store
 * changes as coroutine jobs, and starting processor units in parallel. Guards and payload mappings
 * are always evaluated through appGlobal.mapper against an object that exposes the current data
 * store under "$ds". Every action that passes ends up as an EventPayload published on its own
 * channel through appGlobal.eventEmitter. Callers first collect actions with getInitActions and
 * then publish them with runInitActions. getSubscriberMap takes the job map from a previous call
 * so that existing subscriptions are kept.
 */
package com.quasatra.app.morpheus.machine.infra

import co.touchlab.kermit.Logger
import com.quasatra.app.morpheus.ExtensionConfig
import com.quasatra.app.morpheus.core.AppGlobal
import com.quasatra.app.morpheus.core.eventbus.SubscribeOption
import com.quasatra.app.morpheus.logger.DCLogger
import com.quasatra.app.morpheus.logger.LogLevel
import com.quasatra.app.morpheus.machine.ContextBase
import com.quasatra.app.morpheus.machine.DCMachine
import com.quasatra.app.morpheus.machine.processorunit.datastorehandler.DataStoreHandlerContext
import com.quasatra.app.morpheus.misc.serializetion.toJsonElement
import com.quasatra.app.morpheus.model.EventPayload
import com.quasatra.app.morpheus.model.aggregate.DCProcessorRaw
import com.quasatra.app.morpheus.model.valueobject.DCActionRaw
import com.quasatra.app.morpheus.model.valueobject.Subscribe
import com.quasatra.app.morpheus.model.valueobject.processorunit.DataStoreHandlerProcessorUnit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Counts one pending init launch per waiting action, keyed by source. For example, channel
 * "dataStore" with path "user.name" gives "dataStore_user.name", and channel "ui" with event "tap"
 * gives "ui_tap".
 */
internal fun ContextBase.addDataStoreWaitingInitAction(
    waitingActions: List<DCActionRaw>,
) {
    waitingActions.forEach {
        val key: String? = if (it.channel == "dataStore") {
            val pathElement = it.payload["path"]
            // A missing path or a non-string path yields null, so that action is not counted at
            // all.
            val path = if (pathElement is JsonPrimitive && pathElement.isString) pathElement.content else null
            if (path != null) {
                "dataStore_$path"
            } else {
                null
            }
        } else {
            "${it.channel}_${it.event}"
        }
        if (key != null) {
            appGlobal.innerDataStore.addInitActionLaunchCount(key)
        }
    }
}

/**
 * Merges "$parentId" (this context's parent) into the payload in place. This happens only when the
 * payload itself carries "$isNeedPublishSystemPayload" as a primitive whose boolean value is true.
 */
private fun ContextBase.addSystemPayload(
    jsonMap: MutableMap<String, JsonElement>,
) {
    val systemPayload = mapOf(
        "\$parentId" to JsonPrimitive(parent)
    )
    val isNeedPublishSystemPayload =
        (jsonMap["\$isNeedPublishSystemPayload"] as? JsonPrimitive)?.booleanOrNull == true
    if (isNeedPublishSystemPayload) {
        jsonMap.putAll(systemPayload)
    }
}

/**
 * return if can execute
 */
private suspend fun ContextBase.checkGuard(action: DCActionRaw): Boolean {
    // Actions without a guard always pass. With a guard, the query result must be a primitive that
    // reads as true. A JSON object, an array or JsonNull therefore blocks here, which is stricter
    // than the init-action guard checks below.
    var isPass = true
    action.guard?.let { guard ->
        val ret = appGlobal.mapper.queriesToJsonElement(
            JsonObject(
                mapOf(
                    "\$ds" to appGlobal.dataStoreV2.data,
                )
            ),
            guard,
        )
        isPass = ret is JsonPrimitive && ret.booleanOrNull == true
    }
    return isPass
}

/**
 * Returns true only when the processor exists, has at least one subscription and has at least one
 * action. Every rejection is logged and makes the caller skip the processor entirely.
 */
private fun checkProcessorConditions(
    processor: DCProcessorRaw?,
    processorId: String,
    from: String,
): Boolean {
    if (processor == null) {
        logVerbose("$from processor[${processorId}] not found")
        return false
    }
    if (processor.subscribe.isEmpty()) {
        logVerbose("$from processor[${processorId}] no subscriber")
        return false
    }
    if (processor.actions.isEmpty()) {
        logVerbose("processor [${processorId}] no actions")
        return false
    }
    return true
}

/**
 * Builds a handler context that carries only the bind-event pair belonging to the unit's variant.
 * For example, a set-data unit fills bindSetDataEvent and bindSetDataAfterEvent. Every other bind
 * parameter keeps the DataStoreHandlerContext default.
 */
internal fun getDataStoreHandlerContext(
    unit: DataStoreHandlerProcessorUnit,
    appGlobal: AppGlobal,
    id: String,
    processorChannelName: String,
): DataStoreHandlerContext {
    // The when has no else branch, so a new DataStoreHandlerProcessorUnit subtype will not compile
    // until it gets a branch here.
    return when (unit) {
        is DataStoreHandlerProcessorUnit.DataStoreSetDataHandler -> {
            DataStoreHandlerContext(
                id = id,
                appGlobal = appGlobal,
                subscriptionChannel = processorChannelName,
                bindSetDataEvent = unit.bindSetDataEvent,
                bindSetDataAfterEvent = unit.bindSetDataAfterEvent,
            )
        }

        is DataStoreHandlerProcessorUnit.DataStoreDeleteDataHandler -> {

            DataStoreHandlerContext(
                id = id,
                appGlobal = appGlobal,
                subscriptionChannel = processorChannelName,
                bindDeleteDataEvent = unit.bindDeleteDataEvent,
                bindDeleteDataAfterEvent = unit.bindDeleteDataAfterEvent,
            )
        }

        is DataStoreHandlerProcessorUnit.DataStoreInsertArrayDataHandler -> {
            DataStoreHandlerContext(
                id = id,
                appGlobal = appGlobal,
                subscriptionChannel = processorChannelName,
                bindInsertArrayDataEvent = unit.bindInsertArrayDataEvent,
                bindInsertArrayDataAfterEvent = unit.bindInsertArrayDataAfterEvent,
            )
        }

        is DataStoreHandlerProcessorUnit.DataStoreEmptyDataHandler -> {
            DataStoreHandlerContext(
                id = id,
                appGlobal = appGlobal,
                subscriptionChannel = processorChannelName,
                bindEmptyDataEvent = unit.bindEmptyDataEvent,
                bindEmptyDataAfterEvent = unit.bindEmptyDataAfterEvent,
            )
        }

        is DataStoreHandlerProcessorUnit.DataStorePushArrayDataHandler -> {
            DataStoreHandlerContext(
                id = id,
                appGlobal = appGlobal,
                subscriptionChannel = processorChannelName,
                bindPushArrayDataEvent = unit.bindPushArrayDataEvent,
                bindPushArrayDataAfterEvent = unit.bindPushArrayDataAfterEvent,
            )
        }
    }
}

/**
 * Collects init actions in order: by preloadIds first, then by each processor's init list. Ids
 * missing from deps, and init ids missing from the processor's actions, are skipped silently.
 * Guards are evaluated against the data store at collection time, and runInitActions evaluates
 * them again when publishing.
 */
internal suspend fun ContextBase.getInitActions(
    preloadIds: List<String>,
    deps: Map<String, DCProcessorRaw>,
    from: String,
): List<DCActionRaw> {
    val result: MutableList<DCActionRaw> = mutableListOf()
    preloadIds.forEach { preloadProcessorId ->
        val processor: DCProcessorRaw? = deps[preloadProcessorId]
        if (processor != null) {
            if (processor.init.isEmpty()) {
                logVerbose("$from no init")
            } else {
                processor.init.forEach { initActionId ->
                    val dcActionRaw = if (processor.actions.isEmpty()) {
                        null.also {
                            logVerbose("$from runInitActions but no actions")
                        }
                    } else {
                        processor.actions[initActionId]
                    }
                    dcActionRaw?.let { action ->
                        if (action.guard != null) {
                            var isPass = true
                            val mapper = appGlobal.mapper
                            action.guard?.let { guard ->

                                val ret = mapper.queriesToJsonElement(
                                    JsonObject(
                                        mapOf(
                                            "\$ds" to appGlobal.dataStoreV2.data,
                                        )
                                    ),
                                    guard,
                                )
                                // only a primitive result other than true blocks the action
                                isPass =
                                    ret !is JsonPrimitive || ret.booleanOrNull == true

                            }
                            if (isPass) {
                                result += action
                            } else {
                                logVerbose("action was guarded! $action")
                            }
                        } else {
                            result += action
                        }
                    }
                }
            }
        }
    }
    return result
}

/**
 * Returns one Job per subscription key and starts new jobs in the given scope. Keys already
 * present in subscriberJobRefs reuse the old job instead of subscribing again, which keeps
 * repeated calls from duplicating listeners. Keys join the processor id with the source. For
 * example, processor "p1" listening to channel "ui" event "tap" gives "p1_ui_tap".
 */
internal fun ContextBase.getSubscriberMap(
    processorIds: List<String>,
    deps: Map<String, DCProcessorRaw>,
    subscriberJobRefs: Map<String, Job>,
    scope: CoroutineScope,
    from: String,
    subscriberListenerInterceptor: ((action: DCActionRaw, eventPayload: EventPayload, payloadMap: Map<String, JsonElement>, scope: CoroutineScope) -> Unit)? = null,
): Map<String, Job> {
    logVerbose("$from subscriberJobRefs.keys = ${subscriberJobRefs.keys}")
    val result = mutableMapOf<String, Job>()
    val subscriberDetails = mutableMapOf<String, SubscribeUnit>()

    // With no processor definitions there is nothing to look up, so the result is empty and even
    // the reusable jobs are not carried over.
    if (deps.isEmpty()) {
        logVerbose("$from deps is empty")
        return result
    }
    for (processorId: String in processorIds) {
        val processor = deps[processorId]
        if (checkProcessorConditions(processor, processorId, from)) {
            // The non-null assertion relies on checkProcessorConditions having returned false for
            // a null processor.
            for (subscriber: Subscribe in processor!!.subscribe) {
                val key = when (subscriber) {
                    is Subscribe.SubscribeDataStore -> {
                        "${processorId}_${subscriber.dataSource}_${subscriber.trigger}"
                    }

                    is Subscribe.SubscribeEvent -> {
                        "${processorId}_${subscriber.channel}_${subscriber.event}"
                    }
                }

                // Keys that are absent from the returned map are simply not carried forward;
                // cancelling the jobs behind them is left to the caller.
                if (subscriberJobRefs.containsKey(key)) {
                    subscriberJobRefs[key]?.let { result[key] = it }
                    logVerbose("$from subForEach@ subscriberJobRefs = $subscriberJobRefs")
                } else {
                    // A subscription with an empty trigger list would fire nothing, so it gets no
                    // job.
                    if (subscriber.trigger.isNotEmpty()) {
                        logVerbose("$from before subscribeWithChannel key = $key")


                        when (subscriber) {
                            is Subscribe.SubscribeDataStore -> {
                                val listener = subscribeDataStoreListener(subscriber, processor)
                                // Only the listener and the subscription function are stored here,
                                // so subscriberDetails later gets exactly one job per key. When
                                // two subscriptions in one processor produce the same key, the
                                // later one overwrites the earlier.
                                subscriberDetails[key] = SubscribeUnit.SubscribeUnitDataStore(
                                    dataSource = subscriber.dataSource,
                                    guard = subscriber.guard,
                                    executeFun = {
                                        appGlobal.dataStoreV2
                                            .subscribeV2(subscriber.dataSource,)
                                            .collect {
                                                // Each emission from the data-store flow runs every
                                                // trigger action again; the emitted value itself is
                                                // ignored.
                                                listener()
                                            }
                                    }
                                )
                            }

                            is Subscribe.SubscribeEvent -> {
                                val listener = subscribeEventListener(
                                    subscriber,
                                    processor,
                                    scope,
                                    subscriberListenerInterceptor,
                                )
                                // The event subscription uses the key as its subscription id and
                                // filters to the single event named in the definition.
                                subscriberDetails[key] = SubscribeUnit.SubscribeUnitEvent(
                                    channel = subscriber.channel,
                                    listener = listener,
                                    executeFun = {
                                        appGlobal.eventEmitter.subscribeWithChannel(
                                            subscriber.channel,
                                            SubscribeOption(
                                                id = key,
                                                events = listOf(subscriber.event),
                                            ),
                                            listener,
                                        )

                                    }
                                )
                            }
                        }


                    } else {
                        logVerbose("$from subscriber receive event but no trigger")
                    }
                }
            }
        }
    }

    subscriberDetails.forEach { entry ->
        logVerbose(
            "$from subscribeDetails.entries.forEach $entry  subscribeDetails = hs = ${
                subscriberDetails.hashCode()
            }"
        )
        // Each subscription runs in its own child of the caller's scope, so cancelling that scope
        // or the job ends the subscription.
        val job = scope.launch {
            when (val unit = entry.value) {
                is SubscribeUnit.SubscribeUnitEvent -> {
                    unit.executeFun()
                }

                is SubscribeUnit.SubscribeUnitDataStore -> {
                    unit.executeFun()
                }
            }
        }

        // Cleanup happens only on cancellation. In that case an event subscription removes its
        // listener from the emitter channel. Any other completion, including normal completion
        // with a null cause, is only logged.
        job.invokeOnCompletion { e ->
            logVerbose("$from invokeOnCompletion ${entry.key}")
            if (e is CancellationException) {
                logVerbose("$from exception is CancellationException $entry")
                val value = entry.value
                when (value) {
                    is SubscribeUnit.SubscribeUnitEvent -> {
                        appGlobal.eventEmitter.unsubscribeWithChannel(value.channel, value.listener)
                    }

                    is SubscribeUnit.SubscribeUnitDataStore -> {
                        // data store subscriptions end with the job itself
                    }
                }
            } else {
                logVerbose(
                    "$from subscriber Job go wrong $e"
                )
            }
        }
        result[entry.key] = job
    }
    return result
}

/**
 * Logs at verbose level only when the configured threshold value is at or below the Verbose level,
 * and prefixes each message with "[KERNEL]".
 */
internal fun logVerbose(message: String) {
    if (DCLogger._logLevelThreshold.value <= LogLevel.Verbose.value) {
        Logger.v("[KERNEL] $message")
    }
}

/**
 * Announces on the "system" channel that an action has finished. It publishes a RUN_ACTION_AFTER
 * event whose id is "channel_event", for example "cart_added", which is the same form as the
 * non-dataStore keys counted by addDataStoreWaitingInitAction.
 */
internal suspend fun ContextBase.publishRunAfterToSystemChannel(
    bindEvent: String,
    channelName: String,
) {
    appGlobal.eventEmitter.publish(
        "system", EventPayload(
            "RUN_ACTION_AFTER", mapOf("id" to "${channelName}_${bindEvent}")
        )
    )
}

/**
 * Publishes each action in list order. Each action's payload is built from its static payload and
 * then overwritten by the entries of its payloadMapping result. The data-store snapshot is taken
 * again for every action, so later actions see changes made by earlier ones.
 */
internal suspend fun ContextBase.runInitActions(actions: List<DCActionRaw>) {
    actions.forEach { actionRaw ->
        val copyPayload = actionRaw.payload.toMutableMap()
        val data = appGlobal.dataStoreV2.data
        val dataJsonObject =
            JsonObject(mapOf("\$ds" to data))

        // The guard is evaluated again at publish time, so an action collected by getInitActions
        // can still be dropped if the store has changed since then.
        if (actionRaw.guard != null) {
            var isPass = true
            val mapper = appGlobal.mapper
            actionRaw.guard?.let { guard ->

                val ret = mapper.queriesToJsonElement(dataJsonObject, guard)
                // only a primitive result other than true blocks the action
                isPass = ret !is JsonPrimitive || ret.booleanOrNull == true

            }
            if (isPass) {
                // A null payloadMapping is passed as an empty query list. A mapping result that is
                // not a JSON object is discarded, and the static payload is then published
                // unchanged.
                val mapped = appGlobal.mapper.queriesToJsonElement(
                    dataJsonObject,
                    actionRaw.payloadMapping ?: listOf()
                )

                if (mapped is JsonObject) {
                    copyPayload.putAll(mapped)
                }

                addSystemPayload(copyPayload)

                // The system payload is merged last, so "$parentId" overrides any mapped entry of
                // the same name.
                appGlobal.eventEmitter.publish(
                    actionRaw.channel,
                    EventPayload(actionRaw.event, copyPayload)
                )
            } else {
                logVerbose("action was guarded!")
            }
        } else {
            val mapped = appGlobal.mapper.queriesToJsonElement(
                dataJsonObject,
                actionRaw.payloadMapping ?: listOf()
            )

            if (mapped is JsonObject) {
                copyPayload.putAll(mapped)
            }

            addSystemPayload(copyPayload)


            appGlobal.eventEmitter.publish(
                actionRaw.channel,
                EventPayload(actionRaw.event, copyPayload)
            )
        }
    }
}

/**
 * Starts every unit of the listed processors concurrently and waits for all of them. Because this
 * runs inside coroutineScope, one failing unit cancels its siblings and the failure propagates to
 * the caller. Null results from runProcessorUnit are dropped.
 */
internal suspend fun ContextBase.spawnProcessorUnit(
    processorIds: List<String>,
    deps: Map<String, DCProcessorRaw>,
    targetId: String,
    unitRefs: Map<String, DCMachine<*, *, *>>,
    config: ExtensionConfig? = null,
    from: String
): List<MachineUnit> {
    return coroutineScope {
        logVerbose("$from start spawnProcessorUnit")
        // Processors that are missing from deps or have no units contribute null and are skipped
        // by mapNotNull before flattening.
        val promises = processorIds.mapNotNull { processorId ->
            if (deps.isEmpty()) {
                logVerbose("has preload processor[$processorId], but deps is not found")
                null
            } else {
                deps[processorId]?.let { processor ->
                    val processorChannelName = processor.channelName
                    val rootDataStorePath = processor.rootDataStorePath
                    if (processor.units.isEmpty()) {
                        logVerbose("processor[$processorId] no units")
                        null
                    } else {
                        processor.units.map { entry ->
                            val unitName = entry.key

                            val unit = entry.value
                            logVerbose("$from ${processor.units.entries} start spawnProcessorUnit")
                            // Makes the unit id unique per app, target, processor, unit and
                            // caller. For example, "app", "page1", "proc", "fetch" and "init" give
                            // "app.page1.proc.fetch_init".
                            val unitId = appGlobal.id + "." + targetId + "." + processor.id + "." + unitName + "_" + from
                            async {
                                runProcessorUnit(
                                    unit,
                                    unitRefs,
                                    unitId,
                                    this@spawnProcessorUnit,
                                    processorChannelName,
                                    rootDataStorePath,
                                    config
                                )
                            }
                        }
                    }
                }
            }
        }.flatten().awaitAll()
        logVerbose("$from spawnProcessorUnit end")
        promises.filterNotNull()
    }
}

/**
 * Returns a listener that runs every trigger action whose guard passes and publishes its static
 * payload as-is. Unlike event listeners, it applies no payloadMapping.
 */
private fun ContextBase.subscribeDataStoreListener(subscriber: Subscribe, processor: DCProcessorRaw): suspend () -> Unit =
    {
        subscriber.trigger.forEach { actionName ->
            val dcActionRaw = processor.actions[actionName]

            // A trigger name with no matching action is logged and skipped; the remaining triggers
            // still run.
            if (dcActionRaw == null) {
                logVerbose("processorId trigger action is not found")
            } else {
                val isPass = checkGuard(dcActionRaw)

                if (isPass) {
                    val copyPayload = dcActionRaw.payload.toMutableMap()

                    addSystemPayload(copyPayload)


                    appGlobal.eventEmitter.publish(
                        dcActionRaw.channel,
                        EventPayload(
                            dcActionRaw.event, copyPayload
                        )
                    )
                } else {
                    logVerbose("Subscriber subscribeDataStoreListener (${id}) action was guarded!")
                }
            }
        }
    }

/**
 * Returns a listener that runs each trigger action for an incoming event. The payload is built in
 * layers: the action's static payload, then the payloadMapping result, then the entries of the
 * event's "data" object, then the system payload. A later layer overwrites an earlier one on
 * duplicate keys.
 */
private fun ContextBase.subscribeEventListener(
    subscriber: Subscribe,
    processor: DCProcessorRaw,
    scope: CoroutineScope,
    subscriberListenerInterceptor: ((action: DCActionRaw, eventPayload: EventPayload, payloadMap: Map<String, JsonElement>, scope: CoroutineScope) -> Unit)? = null
): suspend (EventPayload) -> Unit =
    { eventPayload ->
        subscriber.trigger.forEach { actionName ->
            val dcActionRaw = processor.actions[actionName]

            if (dcActionRaw == null) {
                logVerbose("processorId trigger action is not found")
            } else {
                val isPass = checkGuard(dcActionRaw)

                if (isPass) {
                    val copyPayload = dcActionRaw.payload.toMutableMap()

                    // A missing or non-object "data" value becomes an empty map, so the mapping
                    // then sees only "$ds".
                    val dataElement = eventPayload.payload["data"].toJsonElement()
                    val mapped = if (dataElement is JsonObject) {
                        dataElement
                    } else mapOf()

                    // The event data and the store are combined into one object. Any "$ds" key
                    // inside the event data is replaced by the real store.
                    val dataMixStoreMap =
                        mapped + mutableMapOf("\$ds" to appGlobal.dataStoreV2.data)
                    if (!dcActionRaw.payloadMapping.isNullOrEmpty()) {
                        val mapped = appGlobal.mapper.queriesToJsonElement(
                            JsonObject(dataMixStoreMap),
                            dcActionRaw.payloadMapping!!
                        )

                        // A JsonNull mapping result cancels only this trigger action, and the loop
                        // moves on to the next trigger.
                        if (mapped == JsonNull) {
                            logVerbose("subscriber trigger actionName[${actionName}] mappedResult == null")
                            return@forEach
                        }
                        if (mapped is JsonObject) {
                            copyPayload.putAll(mapped)
                        }

                    }
                    // This merges the outer mapped value, the event's data object, not the mapping
                    // result above; that is why the event data overwrites mapped keys.
                    copyPayload.putAll(mapped)

                    addSystemPayload(copyPayload)

                    // With an interceptor installed, the interceptor receives the built payload
                    // and the scope instead of the payload being published.
                    if (subscriberListenerInterceptor == null) {
                        appGlobal.eventEmitter.publish(
                            dcActionRaw.channel,
                            EventPayload(
                                dcActionRaw.event, copyPayload
                            )
                        )
                    } else {
                        subscriberListenerInterceptor(
                            dcActionRaw,
                            eventPayload,
                            copyPayload,
                            scope
                        )
                    }
                } else {
                    logVerbose("Subscriber subscribeEventListener (${id}) action was guarded!")
                }


            }
        }
    }
