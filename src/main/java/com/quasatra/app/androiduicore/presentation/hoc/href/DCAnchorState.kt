/*
 * The anchor registry of a DCAnchorContainer: the container's position in the root and, by key,
 * the last placement of each anchor (its size and its root and window positions), next to the
 * container's scroll state. rememberDelayedScrollingState is true while the scroll state scrolls
 * and until a short while after it stops.
 */
package com.quasatra.app.androiduicore.presentation.hoc.href

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

private const val SCROLL_STOP_DELAY_MS = 300L

data class AnchorMeta(
    val anchor: String,
    val size: IntSize,
    val positionInRoot: Pair<Float, Float>,
    val positionInWindow: Pair<Float, Float>,
)

class DCAnchorState(val scrollState: ScrollState) {
    var containerOffset: Offset = Offset.Zero
        private set

    private val _anchors = mutableMapOf<String, AnchorMeta>()
    val anchors: Map<String, AnchorMeta> get() = _anchors

    fun setContainerOffset(offset: Offset) {
        containerOffset = offset
    }

    fun saveAnchor(anchorMeta: AnchorMeta) {
        _anchors[anchorMeta.anchor] = anchorMeta
    }
}

@Composable
fun rememberDelayedScrollingState(scrollState: ScrollState): State<Boolean> {
    val scrolling = remember(scrollState) { mutableStateOf(false) }
    LaunchedEffect(scrollState) {
        snapshotFlow { scrollState.isScrollInProgress }.collectLatest { inProgress ->
            if (!inProgress) delay(SCROLL_STOP_DELAY_MS)
            scrolling.value = inProgress
        }
    }
    return scrolling
}
