/*
 * Where a design-cloud link goes. DefaultNavigator, the full app's, moves the NavHost to the route
 * that a link names (a bare path such as "product", or a URL on the app's own domain) and hands
 * every other link to onNavigate. SinglePageNavigator, a single page's, has no routes of its own
 * and hands every link to onNavigate.
 */
package com.quasatra.app.androiduicore.presentation.navigation

import android.net.Uri
import androidx.navigation.NavHostController

interface Navigator {
    val navController: NavHostController

    fun navigate(info: NavigationInfo)
}

class DefaultNavigator(
    override val navController: NavHostController,
    private val domain: String,
    private val onNavigate: ((NavigationInfo) -> Unit)?,
) : Navigator {
    override fun navigate(info: NavigationInfo) {
        val uri = info.uri?.let { Uri.parse(it) }
        val path = uri?.takeIf { it.host == null || it.host == domain }?.path?.trim('/')
        if (path != null && navController.graph.findNode(path) != null) {
            navController.navigate(path) { launchSingleTop = true }
        } else {
            onNavigate?.invoke(info)
        }
    }
}

class SinglePageNavigator(
    override val navController: NavHostController,
    private val onNavigate: (NavigationInfo) -> Unit,
) : Navigator {
    override fun navigate(info: NavigationInfo) = onNavigate(info)
}
