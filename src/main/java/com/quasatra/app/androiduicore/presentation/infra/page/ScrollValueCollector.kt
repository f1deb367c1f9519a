/*
 * Collects scroll position emissions and, for each one, hands the page's current scroll state to
 * PageScrollManager under its container key and page id.
 */
package com.quasatra.app.androiduicore.presentation.infra.page

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollValueCollector(
    private val pageScrollManager: PageScrollManager,
    private val containerKey: String,
    private val pageId: String,
    private val scrollState: ScrollState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        pageScrollManager.updateScrollValue(containerKey, pageId, scrollState)
    }
}
