/*
 * Draws a component from its machine: its state from the machine's definition, then its view
 * info (one element flow per area, ComponentViewInfoState), laid out by its areas template with
 * each area's style; the app is provided to the elements as LocalAppGlobal. A component placed on
 * a page is an anchor under its component id, and a click on it runs its events.
 */
package com.quasatra.app.androiduicore.presentation.infra.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.quasatra.app.androiduicore.presentation.context.LocalAppGlobal
import com.quasatra.app.androiduicore.presentation.element.DCElement
import com.quasatra.app.androiduicore.presentation.element.viewinfo.ComponentViewInfoState
import com.quasatra.app.androiduicore.presentation.element.viewinfo.componentStateOf
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ComponentViewInfo
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.DynamicListContent
import com.quasatra.app.androiduicore.presentation.element.viewinfo.toLazyStateFlow
import com.quasatra.app.androiduicore.presentation.hoc.event.EventAttr
import com.quasatra.app.androiduicore.presentation.hoc.event.dcClickEvents
import com.quasatra.app.androiduicore.presentation.hoc.href.dcAnchor
import com.quasatra.app.androiduicore.presentation.style.DCStyleContainer
import com.quasatra.app.morpheus.machine.infra.component.ComponentMachine

@Composable
fun DCComponent(componentMachine: ComponentMachine) {
    val context = componentMachine.context
    val scope = rememberCoroutineScope()
    val viewInfoFlow = remember(componentMachine) {
        ComponentViewInfoState(
            scope,
            context.appGlobal,
            componentStateOf(context.config, context.id, context),
            DynamicListContent(null, 0),
            null,
        ).areaInfo.toLazyStateFlow(scope)
    }
    CompositionLocalProvider(LocalAppGlobal provides context.appGlobal) {
        val viewInfo by viewInfoFlow.collectAsState()
        (viewInfo as? ComponentViewInfo)?.let {
            DCComponentContent(it, Modifier.dcAnchor(context.config.id))
        }
    }
}

/** A component's areas by its template; a nested component draws the same way. */
@Composable
internal fun DCComponentContent(viewInfo: ComponentViewInfo, modifier: Modifier = Modifier) {
    val state = viewInfo.componentState
    DCStyleContainer(
        style = state.selfStyle,
        modifier = modifier.dcClickEvents(state.clickEvents, state, EventAttr(actionPayload = state.actionPayload)),
    ) {
        AreasTemplate(
            columns = state.areaTemplate.maxOfOrNull { it.size } ?: 1,
            rows = state.areaTemplate.size,
            rowSpan = 0,
            colSpan = 0,
            modifier = Modifier,
            template = state.areaTemplate,
            areasContentMap = viewInfo.areas.mapValues { (areaName, elementFlow) ->
                @Composable {
                    DCStyleContainer(style = state.style[state.area[areaName]?.style]) {
                        DCElement(elementFlow, state)
                    }
                }
            },
        )
    }
}
