/*
 * Lays out a mesh page: the cells in order, colDivision to a row (at least one), each cell an equal
 * share of its row's width, gutter dp apart. The rows follow from the cells; rowDivision is the
 * count the page declares for them.
 */
package com.quasatra.app.androiduicore.ui.element.xleaf.mesh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MeshContainer(
    gutter: Float,
    colDivision: Int,
    rowDivision: Int,
    content: List<@Composable () -> Unit>,
) {
    val rows = content.chunked(colDivision.coerceAtLeast(1))
    Column(verticalArrangement = Arrangement.spacedBy(gutter.dp)) {
        rows.forEach { cells ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gutter.dp),
            ) {
                cells.forEach { cell ->
                    Box(modifier = Modifier.weight(1f)) {
                        cell()
                    }
                }
            }
        }
    }
}
