/*
 * A processor: named actions, the actions run at init, the subscriptions whose triggers run
 * actions, and the units (data-store handlers) that listen on its channel and change the data
 * store under rootDataStorePath.
 */
package com.quasatra.app.morpheus.model.aggregate

import com.quasatra.app.morpheus.model.valueobject.DCActionRaw
import com.quasatra.app.morpheus.model.valueobject.Subscribe
import com.quasatra.app.morpheus.model.valueobject.processorunit.DataStoreHandlerProcessorUnit
import kotlinx.serialization.Serializable

@Serializable
data class DCProcessorRaw(
    val id: String,
    val channelName: String,
    val rootDataStorePath: String = "",
    val init: List<String> = emptyList(),
    val subscribe: List<Subscribe> = emptyList(),
    val actions: Map<String, DCActionRaw> = emptyMap(),
    val units: Map<String, DataStoreHandlerProcessorUnit> = emptyMap(),
)
