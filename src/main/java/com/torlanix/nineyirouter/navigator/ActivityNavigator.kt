/*
 * Starts a route's Activity with the intent flags added to it (combined with a bitwise or).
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
        context.startActivity(Intent(context, activity).addFlags(flags))
    }
}
