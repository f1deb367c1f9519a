/*
 * The composition locals that components and elements read: the app (LocalAppGlobal, provided by
 * the app's setup and again by each DCComponent from its machine), whether the content sits in a
 * scroll box (ScrollBoxConfigProvider) and the position of a component on its page
 * (ComponentIndexProvider).
 */
package com.quasatra.app.androiduicore.presentation.context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import com.quasatra.app.morpheus.core.AppGlobal

/** Reading it where no app is provided fails during composition. */
val LocalAppGlobal = staticCompositionLocalOf<AppGlobal> {
    throw IllegalStateException("LocalAppGlobal is not set")
}

/** True inside a scroll box's items. */
val LocalIsInScrollBox = compositionLocalOf { false }

/** The page-wide index of the component being drawn; -1 outside a page's areas. */
val LocalComponentIndex = compositionLocalOf { -1 }

@Composable
fun ScrollBoxConfigProvider(isInScrollBox: Boolean, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalIsInScrollBox provides isInScrollBox, content = content)
}

@Composable
fun ComponentIndexProvider(index: Int, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalComponentIndex provides index, content = content)
}
