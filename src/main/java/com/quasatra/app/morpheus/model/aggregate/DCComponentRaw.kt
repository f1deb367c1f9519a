/*
 * A component definition: a grid of areas (each showing the tree under one root element), the
 * element tree itself (content: element id to the node that says what it holds), the elements'
 * models, styles, its event channel, the actions its events run and the action names a click on
 * the whole component runs (events).
 */
package com.quasatra.app.morpheus.model.aggregate

import com.quasatra.app.morpheus.model.valueobject.ComponentElementModel
import com.quasatra.app.morpheus.model.valueobject.DCActionRaw
import com.quasatra.app.morpheus.model.valueobject.DCNode
import com.quasatra.app.morpheus.model.valueobject.ElementModel
import com.quasatra.app.morpheus.model.valueobject.Style
import kotlinx.serialization.Serializable

@Serializable
data class DCComponentRaw(
    val id: String,
    val name: String = "",
    val channelName: String? = null,
    val model: ComponentElementModel? = null,
    val areasTemplate: List<List<String>> = emptyList(),
    val area: Map<String, TemplateArea> = emptyMap(),
    val style: Map<String, Style> = emptyMap(),
    val content: Map<String, DCNode> = emptyMap(),
    val element: Map<String, ElementModel> = emptyMap(),
    val actions: Map<String, DCActionRaw> = emptyMap(),
    val events: List<String>? = null,
)

/** One component area: the root element it shows and a key into the component's styles. */
@Serializable
data class TemplateArea(
    val element: String,
    val style: String? = null,
)
