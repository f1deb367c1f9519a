/*
 * Holds one component's data as an immutable value: identifiers, click and action details,
 * visibility, a grid of area names with its area and style maps, content nodes, and an optional
 * context and model. As a data class it compares by value and offers copy(), so a changed state is
 * a new instance built from the old one.
 */
package com.quasatra.app.androiduicore.presentation.infra.component

import com.quasatra.app.morpheus.machine.infra.component.ComponentContext
import com.quasatra.app.morpheus.model.aggregate.TemplateArea
import com.quasatra.app.morpheus.model.valueobject.ComponentElementModel
import com.quasatra.app.morpheus.model.valueobject.DCActionRaw
import com.quasatra.app.morpheus.model.valueobject.DCNode
import com.quasatra.app.morpheus.model.valueobject.ElementModel
import com.quasatra.app.morpheus.model.valueobject.Style
import kotlinx.serialization.json.JsonObject

/**
 * Every field has a default, so ComponentState() alone is valid. Strings start empty and
 * collections start empty. Visible starts true but may also be null, and properties may be null
 * rather than an empty map, so readers must handle both cases.
 */
data class ComponentState(
    val id: String = "",
    val name: String = "",
    val componentId: String = "",
    val componentNameSpace: String = "",
    val clickEvents: List<String>? = null,
    val actionPayload: JsonObject? = null,
    val hrefValue: String? = null,
    val visible: Boolean? = true,
    val templateId: String = "",
    val data: Map<String, ElementModel> = mapOf(),
    val properties: Map<String, ElementModel>? = mapOf(),
    val areaTemplate: List<List<String>> = listOf(),
    val area: Map<String, TemplateArea> = mapOf(),
    val style: Map<String, Style> = mapOf(),
    val content: Map<String, DCNode> = mapOf(),
    val channelName: String? = null,
    val actionMap: Map<String, DCActionRaw> = mapOf(),
    val context: ComponentContext? = null,
    val selfStyle: Style? = null,
    val componentModel: ComponentElementModel? = null,
)
