/*
 * Shows a list of composable items in a horizontally scrolling lazy row, with each item's width
 * set as a percentage of the screen width. Optional previous and next buttons sit over the row's
 * left and right edges. The items are first dealt into lineCount groups. Every group is then
 * emitted, one after another, as items of a single LazyRow. The row's minimum height grows to the
 * largest height measured for a group's first item. The caller owns lazyListState,
 * which the row and both buttons' animated scrolls share, so the scroll position can also be read
 * or driven from outside.
 */
package com.quasatra.app.androiduicore.ui.element.slot.scrollbox

import android.annotation.SuppressLint
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onLayoutRectChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.spatial.RelativeLayoutBounds
import androidx.compose.ui.unit.dp
import com.quasatra.app.androiduicore.presentation.context.ScrollBoxConfigProvider
import com.quasatra.app.morpheus.model.valueobject.PreNextType
import com.quasatra.app.morpheus.model.valueobject.ScrollBoxElementModel
import kotlinx.coroutines.launch

/**
 * The caller supplies the scroll state and the contents of the previous and next buttons. When
 * model is null, defaults decide the width, the grouping and the spacing.
 */
@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
fun DCScrollDistinctBox(
    model: ScrollBoxElementModel? = null,
    lazyListState: LazyListState,
    prevItems: @Composable () -> Unit,
    nextItems: @Composable () -> Unit,
    list: List<@Composable () -> Unit> = listOf()
) {
    val scope = rememberCoroutineScope()
    val screenWidth = LocalConfiguration.current.screenWidthDp
    // itemSize is a percentage of the screen width in dp, so a 360dp screen with the default 33
    // gives 118.8dp per item.
    val itemWidth = (screenWidth * (model?.itemSize ?: 33) * 0.01)

    // itemHeight is always null here, so each item box takes its content's height.
    val itemHeight: Double? = null

    // itemPerLine sets the number of groups; with no model there is one group that holds every
    // item in order.
    val lineCount = model?.itemPerLine ?: 1

    val density = LocalDensity.current

    // Distribute the items of each chunk across the lines by their position in the chunk
    val alignedRows = remember(lineCount, list) {
        // For example, five items a to e with lineCount 2 chunk into [a,b], [c,d] and [e], giving
        // groups [a,c,e] and [b,d]; a short last chunk only adds to the first groups.
        List(lineCount) { mutableListOf<@Composable () -> Unit>() }.apply {
            val rows = list.chunked(lineCount)
            for (rowItems in rows) {
                for ((colIndex, content) in rowItems.withIndex()) {
                    this[colIndex].add(content)
                }
            }
        }
    }
    Box(
        modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart
    ){
        ScrollBoxConfigProvider(true){
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {

                // Holds one measured height in pixels per group, indexed by rowIndex, and is kept
                // across recompositions while the number of groups stays the same.
                val columnHeights = remember(alignedRows.size) { List(alignedRows.size) { 0 }.toMutableStateList() }
                // derivedStateOf takes the tallest again whenever an entry of columnHeights
                // changes, so the heightIn below follows new measurements. The groups share one
                // row, so the tallest is its height.
                val rowHeight = remember(columnHeights) {
                    derivedStateOf { columnHeights.maxOrNull() ?: 0 }
                }


                LazyRow (
                    modifier = Modifier.heightIn(min = with(density) { rowHeight.value.toDp() })
                    , state = lazyListState
                ){
                    // All groups go into the same LazyRow in sequence, so [a,c,e] is followed by
                    // [b,d] along the scroll axis.
                    alignedRows.forEachIndexed { rowIndex, cells ->
                        cells.forEachIndexed { index, content ->
                            item{

                                // Only the first item of each group reports its bounds, so that
                                // item's height stands for the whole group.
                                val modifier = if (index == 0) {
                                    val onRectChanged = remember(columnHeights, rowIndex) {
                                        { bounds: RelativeLayoutBounds ->
                                            columnHeights[rowIndex] = bounds.height.coerceAtLeast(columnHeights.getOrElse(rowIndex) { 0 })
                                        }
                                    }
                                    Modifier.onLayoutRectChanged(callback = onRectChanged)
                                } else {
                                    Modifier
                                }
                                Row(
                                    modifier = modifier,
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // 项目内容
                                    Box(
                                        modifier = Modifier.width(itemWidth.dp).let { modifier ->
                                            if (itemHeight != null) {
                                                modifier.height(itemHeight.dp)
                                            } else {
                                                modifier
                                            }
                                        }
                                    ) {
                                        content()
                                    }

                                    // 如果不是最后一项，添加间隔
                                    model?.spaceBetween?.let { spaceBetween ->
                                        if (cells.size > 1 &&
                                            index != cells.lastIndex) {
                                            // toInt truncates, so a spaceBetween of 8.7 gives an
                                            // 8dp gap, and the spacer is added only between items
                                            // of a group, never after its last one.
                                            Spacer(modifier = Modifier.width(spaceBetween.toInt().dp))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // A null model also passes this check, because null differs from PreNextType.none;
        // alignedRows is empty only when lineCount is zero.
        if(model?.preNextType != PreNextType.none && alignedRows.isNotEmpty()){
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .align(Alignment.CenterStart)
                    .clickable{
                        //点击向左滚动
                        scope.launch {
                            // Scrolls back by 80% of the visible width, for example 800px for a
                            // 1000px viewport, so part of the previous view stays on screen.
                            val v = -0.8f * lazyListState.layoutInfo.viewportSize.width
                            lazyListState.animateScrollBy(v)
                        }
                    }
            ){
                prevItems()
            }

            Box(
                modifier = Modifier
                    .size(40.dp)
                    .align(Alignment.CenterEnd)
                    .clickable{
                        //点击向右滚动
                        scope.launch {
                            // Mirrors the left button: a positive delta moves forward by the same
                            // 80% of the viewport width.
                            val v = 0.8f * lazyListState.layoutInfo.viewportSize.width
                            lazyListState.animateScrollBy(v)
                        }
                    }
            ){
                nextItems()
            }
        }
    }
}
