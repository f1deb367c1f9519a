/*
 * Tells the user that the app can't be used now: shows the shop's offline message (from the app
 * status that the welcome page fetches) in a dialog over the given activity.
 */
package com.torlanix

import android.app.Activity
import android.app.AlertDialog

class AppStatusChecker(private val activity: Activity) {
    fun showOfflineMessage(offlineMessage: String?) {
        AlertDialog.Builder(activity)
            .setMessage(offlineMessage)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
