/*
 * What an element's event carries into awaitEvent, and the click that runs it. EventAttr: the
 * value the element holds (inputValue, e.g. typed text), its index in its list and its action
 * payload ("$ap" to the action's mapping: the list item it stands for). An action's static payload
 * names the input value as "$input"; its mapping queries name it, and the list index, as "$input"
 * and "$index", which become JMESPath literals. dcClickEvents makes a component or element
 * clickable when it has events: a click runs each event's action through awaitEvent in turn.
 */
package com.quasatra.app.androiduicore.presentation.hoc.event

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.quasatra.app.androiduicore.presentation.context.LocalAppGlobal
import com.quasatra.app.androiduicore.presentation.infra.component.ComponentState
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

data class EventAttr(
    val inputValue: JsonElement? = null,
    val listIndex: Int? = null,
    val actionPayload: JsonElement? = null,
)

private const val INPUT_VALUE = "\$input"
private const val LIST_INDEX = "\$index"

/** Each payload value that is the string "$input" becomes inputValue. */
fun replaceInputValues(
    payload: Map<String, JsonElement>,
    inputValue: JsonElement,
): Map<String, JsonElement> = payload.mapValues { (_, value) ->
    if (value is JsonPrimitive && value.isString && value.content == INPUT_VALUE) inputValue else value
}

/** "$input" and "$index" in the queries become `inputValue` and `listIndex` (null when absent). */
fun getMappingRule(
    payloadMapping: List<String>,
    inputValue: JsonElement?,
    listIndex: Int?,
): List<String> = payloadMapping.map { query ->
    query.replace("\"$INPUT_VALUE\"", "`${inputValue ?: JsonNull}`")
        .replace("\"$LIST_INDEX\"", "`${listIndex ?: JsonNull}`")
}

@Composable
fun Modifier.dcClickEvents(
    events: List<String>?,
    componentState: ComponentState,
    eventAttr: EventAttr,
): Modifier {
    if (events.isNullOrEmpty()) return this
    val appGlobal = LocalAppGlobal.current
    val scope = rememberCoroutineScope()
    return this.clickable {
        scope.launch {
            events.forEach { event ->
                suspendCancellableCoroutine { continuation ->
                    scope.launch {
                        continuation.awaitEvent(
                            actions = componentState.actionMap,
                            event = event,
                            eventAttr = eventAttr,
                            dataStore = appGlobal.dataStoreV2,
                            jsonPathMapper = appGlobal.mapper,
                            scope = scope,
                            systemPayload = mapOf("\$parentId" to JsonPrimitive(componentState.id)),
                            eventEmitter = appGlobal.eventEmitter,
                        )
                    }
                }
            }
        }
    }
}
