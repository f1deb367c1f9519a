/*
 * A scroll-box slot: its items in a DCScrollDistinctBox (laid out by the element's scroll-box
 * model) between its prev and next elements, with a ScrollBar under it that follows the same
 * list state.
 */
package com.quasatra.app.androiduicore.ui.element.slot.scrollbox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quasatra.app.androiduicore.presentation.element.DCElement
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.SlotChild
import com.quasatra.app.androiduicore.presentation.infra.component.ComponentState
import com.quasatra.app.androiduicore.ui.element.slot.carousel.SlotEnd
import com.quasatra.app.morpheus.model.valueobject.ScrollBoxElementModel

@Composable
fun DCScrollBoxSlot(model: ScrollBoxElementModel?, slot: SlotChild, componentState: ComponentState) {
    val lazyListState = rememberLazyListState()
    val items = remember(slot.items, componentState) {
        slot.items.map { item -> @Composable { DCElement(item, componentState) } }
    }
    Column {
        DCScrollDistinctBox(
            model = model,
            lazyListState = lazyListState,
            prevItems = { SlotEnd(slot.prevItems, "Prev", componentState) },
            nextItems = { SlotEnd(slot.nextItems, "Next", componentState) },
            list = items,
        )
        ScrollBar(lazyListState = lazyListState)
    }
}
