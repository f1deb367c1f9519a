/*
 * Starts a route's Activity with the intent flags added to it (combined with a bitwise or); from a
 * context that is not an Activity the start also takes a new task.
 */
package com.torlanix.nineyirouter.navigator

import android.app.Activity
import android.content.Context
import android.content.Intent

class ActivityNavigator {
    private var flags = 0

    fun addFlags(flags: Int) {
        this.flags = this.flags or flags
    }

    internal fun navigate(context: Context, activity: Class<out Activity>) {
        val intent = Intent(context, activity).addFlags(flags)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
