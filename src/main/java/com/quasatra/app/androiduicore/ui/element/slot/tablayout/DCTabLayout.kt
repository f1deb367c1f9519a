/*
 * A tab layout slot in its plainest form: the tab bar's children in a row, each selecting its
 * tab when clicked (the first at the start), over the section. A "tabSection" section shows its
 * child at the selected tab's position; any other section element is shown whole.
 */
package com.quasatra.app.androiduicore.ui.element.slot.tablayout

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.quasatra.app.androiduicore.presentation.element.DCElement
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ChildList
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.MappedViewInfo
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.TabLayoutSlotChild
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ViewInfo
import com.quasatra.app.androiduicore.presentation.infra.component.ComponentState

@Composable
fun DCTabLayout(slot: TabLayoutSlotChild, componentState: ComponentState) {
    var selected by remember { mutableIntStateOf(0) }
    val tabBar by slot.tabBar.flow.collectAsState()
    Column {
        Row {
            childrenOf(tabBar).forEachIndexed { index, tab ->
                Box(modifier = Modifier.clickable { selected = index }) {
                    DCElement(tab, componentState)
                }
            }
        }
        if (slot.sectionType == DCTabLayoutSectionType.TabSection) {
            val tabSection by slot.tabSection.flow.collectAsState()
            childrenOf(tabSection).getOrNull(selected)?.let { DCElement(it, componentState) }
        } else {
            DCElement(slot.tabSection, componentState)
        }
    }
}

private fun childrenOf(viewInfo: ViewInfo) =
    ((viewInfo as? MappedViewInfo)?.child as? ChildList)?.childList.orEmpty()
