/*
 * What an element's view-info flow holds. ViewLoading until its data is mapped; MappedViewInfo:
 * the element's model, its mapping result, the list item it stands for and its children;
 * ComponentViewInfo: a component's state and one flow per area of its template. The children are
 * one of the ChildViewStateFlow shapes: a list, a slot (carousel or scroll box), a tab layout, a
 * nested component, or none. DynamicListContent is the list an element's "$item" comes from.
 */
package com.quasatra.app.androiduicore.presentation.element.viewinfo.data

import com.quasatra.app.androiduicore.presentation.element.utils.ElementUIRaw
import com.quasatra.app.androiduicore.presentation.infra.component.ComponentState
import com.quasatra.app.androiduicore.ui.element.slot.tablayout.DCTabLayoutSectionType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

sealed interface ViewInfo

data class ViewLoading(val elementId: String) : ViewInfo

data class MappedViewInfo(
    val elementId: String,
    val model: ElementUIRaw?,
    val rawDataMappingResult: JsonElement?,
    val dynListContent: DynamicListContent,
    val child: ChildViewStateFlow,
) : ViewInfo

/** areas: area name to the flow of the area's root element. */
data class ComponentViewInfo(
    val componentState: ComponentState,
    val areas: Map<String, ViewStateFlow>,
) : ViewInfo

/** The item at index of list (null outside a list). */
data class DynamicListContent(val list: JsonArray?, val index: Int) {
    val item: JsonElement? get() = list?.getOrNull(index)
}

sealed interface ChildViewStateFlow

data class ChildList(val childList: List<ViewStateFlow>) : ChildViewStateFlow

data class SlotChild(
    val type: SlotItemType,
    val items: List<ViewStateFlow>,
    val prevItems: ViewStateFlow?,
    val nextItems: ViewStateFlow?,
    val slotContainer: ViewStateFlow,
) : ChildViewStateFlow

enum class SlotItemType {
    Distinct,
}

data class TabLayoutSlotChild(
    val sectionType: DCTabLayoutSectionType,
    val tabBar: ViewStateFlow,
    val tabSection: ViewStateFlow,
) : ChildViewStateFlow

data class ComponentChild(val component: ViewStateFlow) : ChildViewStateFlow

data object NoChild : ChildViewStateFlow
