/*
 * Tells whether a link target is a web page (http or https; with allowRelative, a path without a
 * scheme on the shop's site counts too).
 */
package com.torlanix.utils

import android.net.Uri

object TargetUtils {
    fun isWebTarget(url: String?, allowRelative: Boolean): Boolean {
        if (url.isNullOrEmpty()) {
            return false
        }
        val scheme = Uri.parse(url).scheme?.lowercase()
        return scheme == "http" || scheme == "https" || (allowRelative && scheme == null)
    }
}
