/*
 * Builds the payload for a named action, publishes it, then resumes the waiting continuation.
 * awaitEvent looks up the action for the event and fills the input value into the action's static
 * payload. It then adds values queried through JSON path mapping rules from the action payload and
 * the data store. Finally it merges in the system payload and publishes the result on the action's
 * channel. The private log helper applies the DCLogger threshold before passing messages to
 * Kermit.
 */
package com.quasatra.app.androiduicore.presentation.hoc.event

import co.touchlab.kermit.Logger
import com.quasatra.app.morpheus.JsonPathMapper
import com.quasatra.app.morpheus.core.datastore.ReadOnlyDataStoreV2
import com.quasatra.app.morpheus.core.eventbus.IEventEmitter
import com.quasatra.app.morpheus.logger.DCLogger
import com.quasatra.app.morpheus.logger.LogLevel
import com.quasatra.app.morpheus.misc.systempayload.SystemPayloadGenerator
import com.quasatra.app.morpheus.model.EventPayload
import com.quasatra.app.morpheus.model.valueobject.DCActionRaw
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

// Applies the DCLogger threshold before forwarding the message to Kermit.
private inline fun log(level: LogLevel, message: () -> String) {
    // The message lambda runs only when the level's value is at or above the threshold, so
    // filtered-out messages are never built.
    if (DCLogger._logLevelThreshold.value <= level.value) {
        val text = message()
        when (level) {
            LogLevel.Verbose -> Logger.v(text)
            LogLevel.Debug -> Logger.d(text)
            LogLevel.Info -> Logger.i(text)
            LogLevel.Warn -> Logger.w(text)
            LogLevel.Error -> Logger.e(text)
            else -> Unit
        }
    }
}

internal suspend fun CancellableContinuation<Unit>.awaitEvent(
    actions: Map<String, DCActionRaw>,
    event: String,
    eventAttr: EventAttr?,
    dataStore: ReadOnlyDataStoreV2,
    jsonPathMapper: JsonPathMapper,
    scope: CoroutineScope,
    systemPayload: Map<String, JsonElement>,
    eventEmitter: IEventEmitter,
) {
    log(LogLevel.Verbose) { "[UICORE] EventHandler asyncWithCancellation continuation = ${this@awaitEvent.hashCode()}" }

    // An unknown event leaves action null, so an empty payload is published with an empty channel
    // and an empty event name.
    val action = actions[event]

    val channel = action?.channel.orEmpty()
    val payloadName = action?.event.orEmpty()
    var dataPayload = action?.payload ?: emptyMap()
    val payloadMapping = action?.payloadMapping ?: emptyList()

    val inputValue = eventAttr?.inputValue
    val listIndex = eventAttr?.listIndex

    if (inputValue != null && dataPayload.isNotEmpty()) {
        log(LogLevel.Verbose) { "[UICORE] EventHandler inputValue = $inputValue && payload = $dataPayload " }
        dataPayload = replaceInputValues(dataPayload, inputValue)
    }

    if (payloadMapping.isNotEmpty()) {
        val queries = getMappingRule(payloadMapping, inputValue, listIndex)
        log(LogLevel.Verbose) { "[UICORE] eventListener mappingRule $queries" }

        val actionPayload = eventAttr?.actionPayload ?: JsonNull
        val dataStorePayload = dataStore.data

        // Mapping queries reach the two sources under the keys $ap and $ds, and a missing action
        // payload becomes JsonNull.
        val sourceJson = JsonObject(
            mapOf(
                "\$ap" to actionPayload,
                "\$ds" to dataStorePayload,
            )
        )

        val data = jsonPathMapper.queriesToJsonElement(sourceJson, queries)
        // Mapped keys override static payload keys of the same name, because the right side of a
        // map plus wins.
        dataPayload = dataPayload + data.jsonObject
    }

    log(LogLevel.Verbose) {
        "[UICORE] EventHandler has no awaiting event"
    }

    val systemPayloadMap = SystemPayloadGenerator.generateActionEventPayload(dataPayload, systemPayload)
    val eventPayload = EventPayload(payloadName, systemPayloadMap)
    eventEmitter.publish(channel, eventPayload)
    // The caller stays suspended until the event has been handed to the emitter.
    this@awaitEvent.resume(Unit)
}
