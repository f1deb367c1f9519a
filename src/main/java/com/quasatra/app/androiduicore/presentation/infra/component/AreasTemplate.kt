/*
 * Lays out areas by a template of rows of area names (like CSS grid-template-areas): a name
 * repeated side by side is one cell spanning those columns, and each area is drawn once, in the
 * first row that names it. rowSpan and colSpan are the gaps (dp) between rows and between cells;
 * a row naming fewer than columns cells leaves the rest empty.
 */
package com.quasatra.app.androiduicore.presentation.infra.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AreasTemplate(
    columns: Int,
    rows: Int,
    rowSpan: Int,
    colSpan: Int,
    modifier: Modifier = Modifier,
    template: List<List<String>>,
    areasContentMap: Map<String, @Composable () -> Unit>,
) {
    // Per row, runs of the same name: ["a", "a", "b"] gives a spanning 2 and b spanning 1; a name
    // already drawn in an earlier row leaves its cell empty (null).
    val rowCells = remember(template, rows) {
        val drawn = mutableSetOf<String>()
        template.take(rows).map { rowNames ->
            val cells = mutableListOf<Pair<String, Int>>()
            rowNames.forEach { name ->
                if (cells.lastOrNull()?.first == name) {
                    cells[cells.lastIndex] = name to cells.last().second + 1
                } else {
                    cells += name to 1
                }
            }
            rowNames.size to cells.map { (name, span) -> name.takeIf { drawn.add(it) } to span }
        }
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(rowSpan.dp)) {
        rowCells.forEach { (size, cells) ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(colSpan.dp)) {
                cells.forEach { (name, span) ->
                    // An area's components stack top to bottom, as in a mesh cell.
                    Column(modifier = Modifier.weight(span.toFloat())) {
                        name?.let { areasContentMap[it]?.invoke() }
                    }
                }
                if (columns > size) Spacer(modifier = Modifier.weight((columns - size).toFloat()))
            }
        }
    }
}
