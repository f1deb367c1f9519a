/*
 * The app's route destinations: each destination is an extension function on this object (see
 * com.torlanix.routeargs.argsgen), in the form a route-args generator gives.
 */
package com.torlanix.nineyirouter.routeargs.argsgen

object NyRouteDestinations
