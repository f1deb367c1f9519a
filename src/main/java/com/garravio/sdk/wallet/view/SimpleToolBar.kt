/*
 * The wallet's toolbar: a left icon button, a title and a right text button in one row.
 */
package com.garravio.sdk.wallet.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * Built in code rather than from XML children. It starts empty through reset, and each setter
 * shows its own part.
 */
class SimpleToolBar(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val leftIcon = ImageView(context)
    private val title = TextView(context)
    private val rightText = TextView(context)

    init {
        gravity = Gravity.CENTER_VERTICAL
        // 12 dp converted to pixels: a density of 2.0 gives 24 px.
        val padding = (12 * resources.displayMetrics.density).toInt()
        leftIcon.setPadding(padding, padding, padding, padding)
        title.setPadding(padding, 0, padding, 0)
        title.textSize = 18f
        rightText.setPadding(padding, padding, padding, padding)
        addView(leftIcon)
        // With zero width and weight 1, the title takes all the space left over, which keeps the
        // right text at the end even while the icon is gone.
        addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(rightText)
        reset()
    }

    /** Empties the bar: no icon, title or right text. */
    fun reset() {
        // Listeners are cleared along with content, so a hidden part keeps no old callback. GONE
        // gives its room to the title.
        leftIcon.setImageDrawable(null)
        leftIcon.setOnClickListener(null)
        leftIcon.visibility = GONE
        title.text = ""
        rightText.text = ""
        rightText.setOnClickListener(null)
        rightText.visibility = GONE
    }

    fun setLeftIcon(@DrawableRes res: Int, @ColorInt color: Int, onClickListener: () -> Unit) {
        leftIcon.setImageResource(res)
        // The colour filter tints the image with the given colour.
        leftIcon.setColorFilter(color)
        leftIcon.setOnClickListener { onClickListener() }
        leftIcon.visibility = VISIBLE
    }

    fun setTitle(title: String) {
        this.title.text = title
    }

    /**
     * reset does not restore the title colour, so a colour set here stays.
     */
    fun setTitleColor(@ColorInt color: Int) = title.setTextColor(color)

    fun setRightText(title: String, @ColorInt color: Int, onClickListener: () -> Unit) {
        rightText.text = title
        rightText.setTextColor(color)
        rightText.setOnClickListener { onClickListener() }
        rightText.visibility = VISIBLE
    }
}
