/*
 * What a route adds to its navigation: for an Activity destination, the launch settings that the
 * activity block gives its ActivityNavigator.
 */
package com.torlanix.nineyirouter

import com.torlanix.nineyirouter.navigator.ActivityNavigator

class RouteInfo {
    internal val activityNavigator = ActivityNavigator()

    fun activity(block: ActivityNavigator.() -> Unit) {
        activityNavigator.block()
    }
}
