/*
 * The names of the app's icon font glyphs: each "ico_<name>" string resource holds the glyph of
 * icon <name>.
 */
package com.torlanix.iconfont

import android.content.Context
import com.torlanix.R

object IconFontConfig {
    private const val PREFIX = "ico_"

    /** The icon names and their string ids, found once in R. */
    private val iconIds by lazy {
        R.string::class.java.fields
            .filter { it.name.startsWith(PREFIX) }
            .map { it.name.removePrefix(PREFIX) to it.getInt(null) }
    }

    fun getIconNames(context: Context): Map<String, String> =
        iconIds.associate { (name, id) -> name to context.getString(id) }
}
