/*
 * Navigation data: a link to follow (NavigationInfo), what the app shows for one route
 * (ScreenData: title, the route, the page's web URL for sharing) and the app's routes by path
 * (NavigationState, null until the app config is there).
 */
package com.quasatra.app.androiduicore.presentation.navigation

import com.quasatra.app.morpheus.model.RouteRaw

data class NavigationInfo(
    val uri: String?,
)

data class ScreenData(
    val title: String?,
    val navRoute: RouteRaw?,
    val url: String?,
)

data class NavigationState(
    val screenMap: Map<String, ScreenData>?,
)
