/*
 * The floating toolbox that the shop shows over its pages: a round button with its label.
 */
package com.torlanix.floatingtoolbox.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView
import com.torlanix.R

class FloatingToolbox(context: Context) : TextView(context) {
    init {
        val size = (56 * resources.displayMetrics.density).toInt()
        minWidth = size
        minHeight = size
        gravity = Gravity.CENTER
        setText(R.string.floating_toolbox)
        setTextColor(Color.WHITE)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.rgb(0, 121, 107))
        }
    }
}
