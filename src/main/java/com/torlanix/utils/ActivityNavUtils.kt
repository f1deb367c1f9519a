/*
 * Opens a URL with whatever app on the device handles it (a view intent); a URL that nothing
 * handles is logged and dropped.
 */
package com.torlanix.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

object ActivityNavUtils {
    fun openUrl(context: Context, url: String?) {
        if (url.isNullOrEmpty()) {
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w("ActivityNavUtils", "nothing opens $url", e)
        }
    }
}
