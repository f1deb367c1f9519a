/*
 * The host app's parts of the design-cloud scaffold: a top bar above the pages, wallet and
 * toolbox contents over them, and the space the body leaves free at the bottom (BodyConstraint).
 * Every slot defaults to nothing.
 */
package com.quasatra.app.androiduicore.ui.scaffold

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class ScaffoldUIProvider(
    val topBarContent: @Composable () -> Unit = {},
    val walletContent: @Composable () -> Unit = {},
    val toolboxContent: @Composable () -> Unit = {},
    val constraint: BodyConstraint = BodyConstraint(),
)

data class BodyConstraint(
    val bottom: Dp = 0.dp,
)

val LocalScaffoldUIProvider = compositionLocalOf { ScaffoldUIProvider() }
