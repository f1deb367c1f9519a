/*
 * Converts display units to pixels for the given display.
 */
package com.torlanix.core.ui

import android.util.DisplayMetrics
import android.util.TypedValue

import kotlin.math.roundToInt

object UnitConverter {
    fun dpToPx(dp: Float, displayMetrics: DisplayMetrics): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics).roundToInt()
}
