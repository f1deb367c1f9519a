/*
 * A theme style entry of AppGlobal.globalStyle (theme name to style name to style).
 */
package com.quasatra.app.morpheus.model.entity

import com.quasatra.app.morpheus.model.valueobject.Style

class ThemeStyle(
    val style: Style,
)
