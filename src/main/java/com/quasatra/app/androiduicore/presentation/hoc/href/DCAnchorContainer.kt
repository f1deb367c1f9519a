/*
 * Sets up a scroll-linked anchor registry, similar to HTML anchors, for Compose layouts.
 * DCAnchorContainer creates one scroll state, a delayed scrolling state derived from it and a
 * DCAnchorState bound to that scroll state. It exposes all three through composition locals and
 * reports its own root position to the registry. Children tagged with dcAnchor read the registry
 * from the local and save their key, size and positions each time they are placed.
 */
package com.quasatra.app.androiduicore.presentation.hoc.href

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.layout.positionInWindow

/**
 * The default throws, so reading this outside DCAnchorContainer, including through dcAnchor, fails
 * during composition.
 */
val LocalDCAnchorState = compositionLocalOf<DCAnchorState> {
    throw IllegalStateException("LocalDCAnchorState is not set")
}

/**
 * Defaults to null when no key is provided.
 */
val LocalPageContainerKey = compositionLocalOf<String?> { null }

/**
 * Like the anchor state local, both throw unless read beneath DCAnchorContainer.
 */
val LocalScrollStateContext = compositionLocalOf<ScrollState> { throw IllegalStateException("LocalScrollStateContext error") }
val LocalDelayedScrollingStateContext = compositionLocalOf<State<Boolean>> { throw IllegalStateException("LocalDelayedScrollingStateContext error") }

/**
 * Provides the scroll state, the delayed scrolling state and the anchor registry to [content],
 * and records the container's position in the root.
 */
@Composable
fun DCAnchorContainer(content: @Composable () -> Unit) {
    val scrollState = rememberScrollState()
    val delayedScrollingState = rememberDelayedScrollingState(scrollState)
    // Keyed on scrollState, so saved anchors survive recomposition and the registry is rebuilt
    // only if the scroll state instance changes.
    val anchorState = remember(scrollState) { DCAnchorState(scrollState) }
    CompositionLocalProvider(
        LocalDelayedScrollingStateContext provides delayedScrollingState,
        LocalScrollStateContext provides scrollState,
        LocalDCAnchorState provides anchorState) {

        // The callback reruns whenever the box's global position changes, keeping the container
        // offset current.
        Box(
            modifier = Modifier.onGloballyPositioned { coordinates ->
                anchorState.setContainerOffset(coordinates.positionInRoot())
            },
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}

/**
 * 锚点 <a id=${key}></a>
 */
@Composable
fun Modifier.dcAnchor(key: String): Modifier {
    val anchorState = LocalDCAnchorState.current
    return this.then(
        Modifier.onPlaced { coordinates ->
            val positionInRoot = coordinates.positionInRoot()
            val positionInWindow = coordinates.positionInWindow()
            // Runs on every placement, passing the latest size and both root and window positions
            // as x, y float pairs.
            anchorState.saveAnchor(
                AnchorMeta(
                    anchor = key,
                    size = coordinates.size,
                    positionInRoot = Pair(positionInRoot.x, positionInRoot.y),
                    positionInWindow = Pair(positionInWindow.x, positionInWindow.y)
                )
            )
        }
    )
}
