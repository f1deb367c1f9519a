/*
 * Small Compose helpers of the shop: a click with no ripple, dp sizes as text sizes that ignore the
 * user's font scale, and the icon font whose glyphs string resources name.
 */
package com.torlanix.base.compose

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.torlanix.module.base.R

fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)

@Composable
fun Dp.toSp(): TextUnit = (value / LocalDensity.current.fontScale).sp

fun iconFont(): FontFamily = FontFamily(Font(R.font.icon_font))

/** The icon font that the design-cloud pages draw their icons with: the shop's icon font. */
fun iconFontFamily(): FontFamily = iconFont()
