/*
 * The names of the app's icon font glyphs: each "ico_<name>" string resource holds the glyph of
 * icon <name>.
 */
package com.torlanix.iconfont

import android.content.Context
import com.torlanix.R

object IconFontConfig {
    fun getIconNames(context: Context): Map<String, String> =
        R.string::class.java.fields
            .filter { it.name.startsWith(PREFIX) }
            .associate { it.name.removePrefix(PREFIX) to context.getString(it.getInt(null)) }

    private const val PREFIX = "ico_"
}
