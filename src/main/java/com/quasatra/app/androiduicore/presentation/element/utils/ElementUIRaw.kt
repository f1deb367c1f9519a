/*
 * An element's model as the view-info flow carries it. ElementUIRaw is the element's ElementModel
 * with the mode it inherits from its parent when it names none; MergedElementUIRaw pairs it with
 * the element's data-mapping result. DCConfigUtils reads element types from a component's state.
 */
package com.quasatra.app.androiduicore.presentation.element.utils

import com.quasatra.app.androiduicore.presentation.infra.component.ComponentState
import com.quasatra.app.morpheus.model.valueobject.ElementModel
import kotlinx.serialization.json.JsonElement

data class ElementUIRaw(val model: ElementModel)

/** model is null for an element the component doesn't define. */
data class MergedElementUIRaw(
    val model: ElementUIRaw?,
    val rawDataMappingResult: JsonElement?,
)

object DCConfigUtils {
    fun getElementType(elementId: String, componentState: ComponentState): String? =
        componentState.data[elementId]?.type
}
