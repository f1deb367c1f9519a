/*
 * Opens a URL with whatever app on the device handles it (a view intent).
 */
package com.torlanix.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

object ActivityNavUtils {
    fun openUrl(context: Context, url: String?) {
        if (url.isNullOrEmpty()) {
            return
        }
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
