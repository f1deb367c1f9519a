/*
 * The route to the design-cloud main page (QuasaTraMainActivity), in the form a route-args
 * generator gives: withInfo sets what the route adds (its activity flags), navigate starts it.
 */
package com.torlanix.routeargs.argsgen

import android.content.Context
import com.torlanix.nineyirouter.RouteInfo
import com.torlanix.nineyirouter.routeargs.argsgen.NyRouteDestinations
import com.torlanix.quasatra.ui.QuasaTraMainActivity

fun NyRouteDestinations.quasaTraMainPage() = QuasaTraMainPageRoute()

class QuasaTraMainPageRoute internal constructor() {
    private val info = RouteInfo()

    fun withInfo(block: RouteInfo.() -> Unit) = apply { info.block() }

    fun navigate(context: Context) {
        info.activityNavigator.navigate(context, QuasaTraMainActivity::class.java)
    }
}
