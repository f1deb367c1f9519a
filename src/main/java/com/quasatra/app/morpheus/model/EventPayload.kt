/*
 * An event as the event bus carries it: a type name and a payload map. toDataStoreEvent reads a
 * "dataStore" channel event as a data-store change: its "path" (a dotted path such as
 * "cart.items.0"), "value" and "index" payload entries.
 */
package com.quasatra.app.morpheus.model

import com.quasatra.app.morpheus.misc.serializetion.toJsonElement
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

data class EventPayload(
    val type: String,
    val payload: Map<String, Any?> = emptyMap(),
)

class DataStoreEventData(
    val path: String,
    val value: JsonElement?,
    val index: Int?,
)

class DataStoreEventRaw(
    val type: String,
    val data: DataStoreEventData,
)

/**
 * Null when the payload has no string "path", so such an event changes nothing.
 */
fun EventPayload.toDataStoreEvent(): DataStoreEventRaw? {
    val path = (payload["path"].toJsonElement() as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?: return null
    return DataStoreEventRaw(
        type = type,
        data = DataStoreEventData(
            path = path,
            value = payload["value"]?.toJsonElement(),
            index = (payload["index"].toJsonElement() as? JsonPrimitive)?.intOrNull,
        ),
    )
}
