/*
 * Draws an initialised design-cloud app: the scaffold's top bar above a NavHost with one
 * destination per route of the app config (starting at the home page), the wallet and toolbox
 * contents over it, and the body kept clear of the bottom as BodyConstraint says. Each route's
 * page machine is opened on the app machine while its destination is composed and closed when it
 * leaves, and the page is drawn by DCPage inside its own anchor container (which gives the page
 * its scroll state). Navigation events go to the navigator.
 */
package com.quasatra.app.androiduicore.presentation.infra.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.quasatra.app.androiduicore.presentation.context.NavigationProvider
import com.quasatra.app.androiduicore.presentation.hoc.href.DCAnchorContainer
import com.quasatra.app.androiduicore.presentation.infra.page.DCPage
import com.quasatra.app.androiduicore.presentation.infra.page.producePageUIState
import com.quasatra.app.androiduicore.presentation.navigation.Navigator
import com.quasatra.app.androiduicore.ui.scaffold.LocalScaffoldUIProvider
import com.quasatra.app.morpheus.machine.infra.scaffold.ScaffoldMachine

@Composable
fun DCApp(
    appMachine: ScaffoldMachine,
    navigator: Navigator,
) {
    val appConfig = appMachine.context.appConfig ?: return
    val appGlobal = appMachine.context.appGlobal
    val scaffold = LocalScaffoldUIProvider.current
    NavigationProvider(
        machineId = appGlobal.id,
        resourceIdSet = remember(appConfig) { appConfig.routes.map { it.path }.toSet() },
        appEventEmitter = appGlobal.eventEmitter,
        navigator = navigator,
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomEnd) {
            Column(modifier = Modifier.fillMaxSize().padding(bottom = scaffold.constraint.bottom)) {
                scaffold.topBarContent()
                NavHost(
                    navController = navigator.navController,
                    startDestination = appConfig.homePagePath,
                    modifier = Modifier.weight(1f),
                ) {
                    appConfig.routes.forEach { route ->
                        composable(route.path) { RoutePage(appMachine, route.path) }
                    }
                }
            }
            scaffold.walletContent()
            scaffold.toolboxContent()
        }
    }
}

@Composable
private fun RoutePage(
    appMachine: ScaffoldMachine,
    path: String,
) {
    val machine = remember(path) { appMachine.openPage(path) }
    DisposableEffect(machine) {
        onDispose { appMachine.closePage(machine) }
    }
    DCAnchorContainer {
        DCPage(producePageUIState(machine), true)
    }
}
