/*
 * A carousel slot in its plainest form: one item at a time between its prev and next elements
 * (the words "Prev" and "Next" when it has none); a click on either shows the item before or after,
 * going round at the ends.
 */
package com.quasatra.app.androiduicore.ui.element.slot.carousel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quasatra.app.androiduicore.presentation.element.DCElement
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.SlotChild
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ViewStateFlow
import com.quasatra.app.androiduicore.presentation.infra.component.ComponentState

@Composable
fun DCCarousel(slot: SlotChild, componentState: ComponentState) {
    var current by remember { mutableIntStateOf(0) }
    if (slot.items.isEmpty()) return
    val index = current.mod(slot.items.size)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.clickable { current = index - 1 }) {
            SlotEnd(slot.prevItems, "Prev", componentState)
        }
        Box(modifier = Modifier.weight(1f)) {
            DCElement(slot.items[index], componentState)
        }
        Box(modifier = Modifier.clickable { current = index + 1 }) {
            SlotEnd(slot.nextItems, "Next", componentState)
        }
    }
}

/** A slot's prev or next element, or word when the slot has none. */
@Composable
internal fun SlotEnd(item: ViewStateFlow?, word: String, componentState: ComponentState) {
    if (item != null) DCElement(item, componentState) else Text(text = word)
}
