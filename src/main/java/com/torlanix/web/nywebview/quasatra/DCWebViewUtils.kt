/*
 * Resetting the design-cloud pages: clearCache empties the web view cache, restart relaunches the
 * app from its launcher screen (a new task in place of the current one, marked as repaired), so
 * its data loads anew.
 */
package com.torlanix.web.nywebview.quasatra

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import com.torlanix.welcomepage.WelcomeActivity

object DCWebViewUtils {
    fun clearCache(context: Context) {
        WebView(context).apply {
            clearCache(true)
            destroy()
        }
    }

    fun restart(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent.putExtra(WelcomeActivity.EXTRA_REPAIRED, true))
    }
}
