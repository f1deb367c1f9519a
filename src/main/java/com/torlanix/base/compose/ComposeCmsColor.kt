/*
 * The shop's CMS colours for Compose, as a composition local: a screen reads the colours of its
 * buttons from it, and a host may provide other ones.
 */
package com.torlanix.base.compose

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

class CmsColor(
    private val buttonBackground: Color = Color(0xFF0279FF),
    private val buttonText: Color = Color.White,
) {
    fun buttonBackgroundColor(): Color = buttonBackground

    fun buttonTextColor(): Color = buttonText
}

object ComposeCmsColor {
    val localCmsColor = staticCompositionLocalOf { CmsColor() }
}
