/*
 * An action publishes an event (event) on a channel with its static payload, merged with the
 * results of its payloadMapping queries; a guard query must pass first. Queries are JMESPath
 * expressions for JsonPathMapper, over an object whose "$ds" is the data store (write it
 * "\"$ds\".path"). A subscription runs its trigger actions on an event of a channel ("event") or
 * on a change under a data-store path ("dataStore").
 */
package com.quasatra.app.morpheus.model.valueobject

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class DCActionRaw(
    val channel: String,
    val event: String,
    val payload: Map<String, JsonElement> = emptyMap(),
    val payloadMapping: List<String>? = null,
    val guard: String? = null,
)

@Serializable
sealed class Subscribe {
    abstract val trigger: List<String>

    @Serializable
    @SerialName("dataStore")
    data class SubscribeDataStore(
        val dataSource: String,
        override val trigger: List<String>,
        val guard: String? = null,
    ) : Subscribe()

    @Serializable
    @SerialName("event")
    data class SubscribeEvent(
        val channel: String,
        val event: String,
        override val trigger: List<String>,
    ) : Subscribe()
}
