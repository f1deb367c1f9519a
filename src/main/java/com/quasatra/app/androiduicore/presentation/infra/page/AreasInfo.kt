/*
 * Page layout and scroll values: AreasInfo is a template page's grid size and the content of
 * each area; PageScrollValue is one page's scroll position as the PageScrollManager reports it.
 */
package com.quasatra.app.androiduicore.presentation.infra.page

import androidx.compose.runtime.Composable

data class AreasInfo(
    val columns: Int,
    val rows: Int,
    val areasContentMap: Map<String, @Composable () -> Unit>,
)

data class PageScrollValue(
    val pageKey: String,
    val value: Int,
)
