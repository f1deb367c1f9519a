/*
 * A component's state and its view info. componentStateOf turns a component definition into a
 * ComponentState (its own style is the one named "_self", as a page's); getComponentStateFromComponent does so for a component that another one names
 * (looked up among the page's definitions), with the list item it stands for as its action
 * payload. ComponentViewInfoState gives the component's view info: one element flow per area of
 * its template, each rooted at the area's element.
 */
package com.quasatra.app.androiduicore.presentation.element.viewinfo

import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ComponentViewInfo
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.DynamicListContent
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ViewInfo
import com.quasatra.app.androiduicore.presentation.infra.component.ComponentState
import com.quasatra.app.morpheus.core.AppGlobal
import com.quasatra.app.morpheus.machine.infra.component.ComponentContext
import com.quasatra.app.morpheus.model.aggregate.DCComponentRaw
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonObject

/** id: the component's machine id ("pageId.componentId") or, when nested, "parentId.componentId". */
fun componentStateOf(
    raw: DCComponentRaw,
    id: String,
    context: ComponentContext?,
    actionPayload: JsonObject? = null,
): ComponentState = ComponentState(
    id = id,
    name = raw.name,
    componentId = raw.id,
    componentNameSpace = raw.channelName.orEmpty(),
    clickEvents = raw.events,
    actionPayload = actionPayload,
    data = raw.element,
    areaTemplate = raw.areasTemplate,
    area = raw.area,
    style = raw.style,
    content = raw.content,
    channelName = raw.channelName,
    actionMap = raw.actions,
    context = context,
    selfStyle = raw.style["_self"],
    componentModel = raw.model,
)

/** An unknown componentId gives an empty state, which draws nothing. */
fun getComponentStateFromComponent(
    componentState: ComponentState,
    componentId: String,
    appGlobal: AppGlobal,
    dynListContent: DynamicListContent,
): ComponentState {
    val raw = componentState.context?.componentConfigs?.get(componentId)
        ?: return ComponentState(id = "${componentState.id}.$componentId", componentId = componentId)
    return componentStateOf(
        raw,
        "${componentState.id}.$componentId",
        componentState.context,
        dynListContent.item as? JsonObject,
    )
}

class ComponentViewInfoState(
    private val scope: CoroutineScope,
    private val appGlobal: AppGlobal,
    private val componentState: ComponentState,
    private val dynListContent: DynamicListContent,
    private val localMode: String?,
) {
    val areaInfo: Flow<ViewInfo> = flow {
        emit(
            ComponentViewInfo(
                componentState,
                componentState.area.mapValues { (_, area) ->
                    getElementViewInfoFlow(
                        scope,
                        area.element,
                        appGlobal,
                        componentState,
                        dynListContent,
                        componentState.componentModel?.mode ?: localMode,
                        null,
                    )
                },
            )
        )
    }
}
