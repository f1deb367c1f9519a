/*
 * Draws one element from its view-info flow, by the shape of its children: a leaf (NoChild) as
 * its mapped value in text (the "text" of its mapping result or props, else their first value); a
 * list as its children in a column; a nested component; a scroll-box or carousel slot; a tab
 * layout. An element with events runs them when clicked, with its list item as action payload.
 */
package com.quasatra.app.androiduicore.presentation.element

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ChildList
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ComponentChild
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ComponentViewInfo
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.MappedViewInfo
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.NoChild
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.SlotChild
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.TabLayoutSlotChild
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ViewLoading
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ViewStateFlow
import com.quasatra.app.androiduicore.presentation.hoc.event.EventAttr
import com.quasatra.app.androiduicore.presentation.hoc.event.dcClickEvents
import com.quasatra.app.androiduicore.presentation.infra.component.ComponentState
import com.quasatra.app.androiduicore.presentation.infra.component.DCComponentContent
import com.quasatra.app.androiduicore.ui.element.slot.carousel.DCCarousel
import com.quasatra.app.androiduicore.ui.element.slot.scrollbox.DCScrollBoxSlot
import com.quasatra.app.androiduicore.ui.element.slot.tablayout.DCTabLayout
import com.quasatra.app.morpheus.model.valueobject.ScrollBoxSlotNode
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Draws by the type of the view info. ViewLoading draws nothing until the element's data is
 * mapped.
 */
@Composable
fun DCElement(viewStateFlow: ViewStateFlow, componentState: ComponentState) {
    // collectAsState without an initial value needs a StateFlow, so the first frame already shows
    // the flow's current value, and each new value recomposes.
    val viewInfo by viewStateFlow.flow.collectAsState()
    // Binding the value to info lets the branches smart-cast it, which the delegated viewInfo
    // alone doesn't allow.
    when (val info = viewInfo) {
        is MappedViewInfo -> MappedElement(info, componentState)
        is ComponentViewInfo -> DCComponentContent(info)
        is ViewLoading -> Unit
    }
}

@Composable
private fun MappedElement(info: MappedViewInfo, componentState: ComponentState) {
    val model = info.model?.model
    val list = info.dynListContent
    // An element with no events keeps the plain Modifier. listIndex is set only inside a list,
    // e.g. item 2 of a list gives listIndex 2 and that item as action payload; outside a list the
    // component's own payload is used.
    val modifier = Modifier.dcClickEvents(
        model?.events,
        componentState,
        EventAttr(
            listIndex = list.list?.let { list.index },
            actionPayload = list.item ?: componentState.actionPayload,
        ),
    )
    // Whichever container draws the children carries the click modifier, so a click anywhere in it
    // runs the element's events.
    when (val child = info.child) {
        NoChild -> Text(text = leafText(info), modifier = modifier)
        is ChildList -> Column(modifier = modifier) {
            // Children get the same componentState, so their clicks use the same action map and
            // the same $parentId.
            child.childList.forEach { DCElement(it, componentState) }
        }
        is ComponentChild -> Box(modifier = modifier) {
            DCElement(child.component, componentState)
        }
        is SlotChild -> Box(modifier = modifier) {
            // Whether a slot is a scroll box or a carousel depends on the component's content node
            // for this element id, not on SlotChild.type. A missing node also gives a carousel.
            if (componentState.content[info.elementId] is ScrollBoxSlotNode) {
                DCScrollBoxSlot(model?.scrollBox, child, componentState)
            } else {
                DCCarousel(child, componentState)
            }
        }
        is TabLayoutSlotChild -> Box(modifier = modifier) {
            DCTabLayout(child, componentState)
        }
    }
}

private fun leafText(info: MappedViewInfo): String {
    val mapped = info.rawDataMappingResult
    // A primitive mapping result is used as is; JsonNull gives an empty string.
    if (mapped is JsonPrimitive) return mapped.contentOrNull.orEmpty()
    // Adding the maps lets mapped keys override props, e.g. props {"text":"A"} with mapped
    // {"text":"B"} shows "B".
    val values = info.model?.model?.props.orEmpty() + (mapped as? JsonObject).orEmpty()
    // Without "text", the first primitive in the merged map's order is used, with props keys
    // first.
    val value = values["text"] ?: values.values.firstOrNull { it is JsonPrimitive }
    // A "text" that holds an object or array shows an empty string; no other value is tried.
    return (value as? JsonPrimitive)?.contentOrNull.orEmpty()
}
