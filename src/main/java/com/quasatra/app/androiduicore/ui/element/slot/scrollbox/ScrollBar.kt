/*
 * Draws a thin horizontal scroll indicator for a LazyListState: a light track with a darker thumb
 * drawn over it. The thumb's width fraction and its position are estimated from the list's layout
 * info, assuming every item is as wide as the average visible item. Both values are recomputed
 * whenever the derived layout info changes. The thumb is then shifted by offsetByPercent, which
 * moves it by a fraction of the track width.
 */
package com.quasatra.app.androiduicore.ui.element.slot.scrollbox

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.dp

/**
 * Fixed track width used when isShort is true.
 */
private const val SHORT_INDICATOR_MAX_LENGTH_DP = 40

@Composable
fun ScrollBar(
    modifier: Modifier = Modifier,
    lazyListState: LazyListState,
    isShort: Boolean = false,
) {
    // Both remember blocks below are keyed on this value, so they recompute only when the list's
    // layout info changes.
    val layoutInfo by remember { derivedStateOf { lazyListState.layoutInfo } }

    // Fraction of the estimated total content width that fits in the viewport.
    val visibleScrollableSize = remember(layoutInfo) {
        with(layoutInfo) {
            val totalCount = totalItemsCount
            val visibleItemCount = visibleItemsInfo.size

            when {
                // An empty list or a list with no visible items yields 0, so the thumb gets zero
                // width.
                totalCount == 0 || visibleItemCount == 0 -> 0f
                else -> {
                    val visibleWidth = visibleItemsInfo.sumOf { it.size }
                    // The average item width uses integer division, so 501 px over 5 items counts
                    // as 100. For example, 100 items averaging 100 px give an estimate of 10000.
                    val estimatedTotalWidth = totalCount * (visibleWidth / visibleItemCount)

                    val availableWidth = viewportSize.width

                    // With a 480 px viewport and a 10000 px estimate, the thumb fills 0.048 of the
                    // track.
                    availableWidth.toFloat() / estimatedTotalWidth
                }
            }
        }
    }

    val scrollProgress = remember(layoutInfo) {
        with(layoutInfo) {
            val totalCount = totalItemsCount
            when {
                totalCount == 0 || visibleItemsInfo.isEmpty() -> 0f
                else -> {
                    val visibleWidth = visibleItemsInfo.sumOf { it.size }
                    val estimatedTotalWidth = totalCount * (visibleWidth / visibleItemsInfo.size)
                    val availableWidth = viewportSize.width
                    // This is the distance the viewport can travel. It is zero or less when the
                    // estimated content fits in the viewport.
                    val scrollableWidth = estimatedTotalWidth - availableWidth

                    when {
                        scrollableWidth <= 0 -> 0f
                        else -> {
                            val skipItems = visibleItemsInfo.first().index
                            val skipWidth = skipItems * (visibleWidth / visibleItemsInfo.size)
                            val scrollOffset = visibleItemsInfo.first().offset
                            // The first visible item's offset is negative once it is partly
                            // scrolled off the start, so subtracting it adds the hidden part. With
                            // index 10, offset -30 and a 100 px average, this gives 1030, and 1030
                            // / 9520 ≈ 0.108.
                            val scrolledWidth = skipWidth - scrollOffset
                            (scrolledWidth.toFloat() / scrollableWidth).coerceIn(0f, 1f)
                        }
                    }
                }
            }
        }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // When isShort is set, the indicator is a centred 40 dp strip; otherwise it fills the
        // parent's width.
        Box(
            modifier = if (isShort) Modifier
                .align(Alignment.Center)
                .width(SHORT_INDICATOR_MAX_LENGTH_DP.dp)
            else Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
        ) {
            Divider(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .fillMaxWidth(),
                color = Color(android.graphics.Color.parseColor("#D8D8D8")),
                thickness = 4.dp,
            )
            // Drawn after the track, so it appears on top in the Box.
            Divider(
                modifier = Modifier
                    .offsetByPercent(horizontal = scrollProgress * (1f - visibleScrollableSize))
                    .clip(RoundedCornerShape(8.dp))
                    .fillMaxWidth(visibleScrollableSize),
                color = Color(android.graphics.Color.parseColor("#333333")),
                thickness = 4.dp,
            )
        }
    }
}

/**
 * Offset that has offsets given measurement in percent.
 */
fun Modifier.offsetByPercent(horizontal: Float = 0f, vertical: Float = 0f): Modifier =
    this then Modifier.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        layout(placeable.width, placeable.height) {
            // The x position is the fraction times the incoming max width. For example, 0.5 of 300
            // px places the content at 150 px. placeRelative mirrors this in right-to-left
            // layouts.
            placeable.placeRelative(
                (constraints.maxWidth * horizontal).toInt(),
                (constraints.maxHeight * vertical).toInt()
            )
        }
    }
