/*
 * Renders a QuasaTra app, or one page of it, as Compose UI. The full-app entry builds a
 * navigator from a remembered NavController and the current domain. It then follows the app's init
 * state: the skeleton shows while fetching, the app machine renders on success, and an error
 * handler with retry appears on failure. The single-page entries look the path up in the observed
 * route map and draw nothing until it is there. They then create one PageMachine per composition,
 * reload it from the view model's per-path reload flag, and stop it when it leaves composition.
 */
package com.quasatra.app.androiduicore

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.rememberNavController
import com.quasatra.app.androiduicore.presentation.DCAppViewModel
import com.quasatra.app.androiduicore.presentation.context.AppContextProvider
import com.quasatra.app.androiduicore.presentation.context.DCInitializer
import com.quasatra.app.androiduicore.presentation.context.IconFontFamily
import com.quasatra.app.androiduicore.presentation.context.LocalIconFontFamily
import com.quasatra.app.androiduicore.presentation.context.LocalIsExtraPage
import com.quasatra.app.androiduicore.presentation.context.NavigationProvider
import com.quasatra.app.androiduicore.presentation.context.ProvideSkeletonHost
import com.quasatra.app.androiduicore.presentation.context.ProvidesDCCommonCompositionLocals
import com.quasatra.app.androiduicore.presentation.context.SkeletonState
import com.quasatra.app.androiduicore.presentation.context.SkeletonWithTimeout
import com.quasatra.app.androiduicore.presentation.hoc.href.DCAnchorContainer
import com.quasatra.app.androiduicore.presentation.hoc.href.LocalPageContainerKey
import com.quasatra.app.androiduicore.presentation.infra.app.DCApp
import com.quasatra.app.androiduicore.presentation.infra.page.DCPage
import com.quasatra.app.androiduicore.presentation.infra.page.producePageUIState
import com.quasatra.app.androiduicore.presentation.navigation.DefaultNavigator
import com.quasatra.app.androiduicore.presentation.navigation.NavigationInfo
import com.quasatra.app.androiduicore.presentation.navigation.Navigator
import com.quasatra.app.androiduicore.presentation.navigation.SinglePageNavigator
import com.quasatra.app.androiduicore.ui.error.ErrorHandler
import com.quasatra.app.androiduicore.ui.scaffold.ScaffoldUIProvider
import com.quasatra.app.morpheus.InitState
import com.quasatra.app.morpheus.core.AppGlobal
import com.quasatra.app.morpheus.machine.infra.page.PageMachine
import com.quasatra.app.morpheus.machine.infra.page.PageState
import com.quasatra.app.morpheus.machine.infra.page.RouteRelatedContext

/**
 * One shared default instance, used by every QuasaTra call that passes no provider.
 */
private val scaffoldUIProvider = ScaffoldUIProvider()

/**
 * Timeout in milliseconds handed to SkeletonWithTimeout by both the full-app and single-page
 * entries.
 */
private const val SKELETON_TIMEOUT_MILLIS = 2500L

@Composable
fun QuasaTra(
    dcAppViewModel: DCAppViewModel,
    provider: ScaffoldUIProvider = scaffoldUIProvider,
    family: IconFontFamily? = null,
    onNavigate: ((NavigationInfo) -> Unit)? = {}
) {
    val domain = dcAppViewModel.quasaTraApp.appGlobal.getCurrentDomain()
    val navController = rememberNavController()
    // Only the NavController is remembered, so a new DefaultNavigator is built on every
    // recomposition; onNavigate may be null or left as the empty default.
    val navigator = DefaultNavigator(navController, domain, onNavigate)
    QuasaTra(dcAppViewModel, provider, family, navigator)
}

@Composable
fun QuasaTraExtraPage(
    dcAppViewModel: DCAppViewModel,
    path: String,
    onNavigate: (NavigationInfo) -> Unit,
) {
    // The LiveData value is null until the first emission, so nothing renders before routes
    // arrive.
    val navigationState by dcAppViewModel.dcRoutes.observeAsState()
    val appGlobal = dcAppViewModel.quasaTraApp.appGlobal

    // If the routes are not loaded yet or the path has no screen entry, the result is null and the
    // page is skipped.
    val screenData = navigationState?.screenMap?.get(path)
    screenData?.let {
        CompositionLocalProvider(
            LocalIsExtraPage provides true
        ) {
            QuasaTraPage(
                appGlobal, dcAppViewModel,
                path, onNavigate
            )
        }
    }
}

@Composable
private fun QuasaTraPage(
    appGlobal: AppGlobal,
    model: DCAppViewModel,
    path: String,
    onNavigate: (NavigationInfo) -> Unit
) {
    // Holds the page machine across recompositions; while it is null, everything from the machine
    // check down is skipped.
    val machineState = remember { mutableStateOf<PageMachine?>(null) }
    val machine = machineState.value
    // Keyed on the machine, so the effect runs again once the machine is set. The null check below
    // stops that second run from creating a second PageMachine.
    LaunchedEffect(machine) {
        if (machineState.value == null) {
            // Both namespaces come from the path, e.g. path "home" gives "home.page" as the
            // namespace and "home" as the route resource id; no drawer state is passed.
            val routeRelatedContext = RouteRelatedContext(
                closestNamespace = "$path.page",
                closestNamedRouteResourceId = path,
                appGlobal = appGlobal,
                contextNamespace = "$path.page",
                contextNamedRouteResourceId = path,
                drawerStateValue = null,
            )
            machineState.value = PageMachine.create(routeRelatedContext)
        }

    }
    if (machine != null) {
        NavigationProvider(
            machineId = appGlobal.id,
            resourceIdSet = setOf(path),
            appEventEmitter = appGlobal.eventEmitter,
            navigator = SinglePageNavigator(
                navController = rememberNavController(), onNavigate = onNavigate
            )
        ) {
            DCAnchorContainer {
                DCPage(producePageUIState(machine), true)
            }
        }
        // Reads Initializing until the machine's state flow emits.
        val pageState by machine.machineState.collectAsState(PageState.Initializing)
        val reloadAsState by model.getSinglePageReload(path).observeAsState()
        // A reload runs when the view model flags this path and the page is Ready, or whenever the
        // page reports RefreshOnReady. Afterwards the view model is told this path's reload has
        // finished.
        LaunchedEffect(reloadAsState, pageState) {
            if ((reloadAsState == true && pageState is PageState.Ready) || pageState is PageState.RefreshOnReady) {
                machine.reload()
                model.singlePageReloadComplete(path)
            }
        }

        // Stops the machine when the page leaves composition, or before a new machine replaces it.
        DisposableEffect(machine) {
            onDispose {
                machine.stop()
            }
        }
    }

}

@Composable
fun QuasaTraSinglePage(
    dcAppViewModel: DCAppViewModel,
    family: IconFontFamily?,
    parentKey: String,
    path: String,
    onNavigate: (NavigationInfo) -> Unit,
) {
    val navigationState by dcAppViewModel.dcRoutes.observeAsState()
    val appGlobal = dcAppViewModel.quasaTraApp.appGlobal

    val screenData = navigationState?.screenMap?.get(path)
    screenData?.let {
        // Unlike QuasaTraExtraPage, this sets up the initializer, skeleton host and app context
        // itself, and also provides the icon font family and the parent container key.
        DCInitializer(LocalContext.current) {
            ProvideSkeletonHost(SkeletonState.Show) {
                AppContextProvider(dcAppViewModel) {
                    CompositionLocalProvider(
                        LocalIconFontFamily provides family,
                        LocalIsExtraPage provides true,
                        LocalPageContainerKey provides parentKey
                    ) {
                        // The timed skeleton is composed next to the page rather than in place of
                        // it.
                        SkeletonWithTimeout(SKELETON_TIMEOUT_MILLIS)
                        QuasaTraPage(
                            appGlobal, dcAppViewModel, path,
                            onNavigate,
                        )
                    }
                }

            }

        }
    }
}

@Composable
fun QuasaTra(
    dcAppViewModel: DCAppViewModel,
    scaffoldUIContent: ScaffoldUIProvider,
    family: IconFontFamily?,
    navigator: Navigator,
) {
    DCInitializer(LocalContext.current) {
        ProvidesDCCommonCompositionLocals(scaffoldUIContent, family) {
            SkeletonWithTimeout(SKELETON_TIMEOUT_MILLIS)
            // Starts as Fetching and collects only while the lifecycle is at least STARTED.
            val quasaTraAppInitState = dcAppViewModel.quasaTraApp.initState.collectAsStateWithLifecycle(
                InitState.Fetching)
            when (val initializedScreenState = quasaTraAppInitState.value) {
                InitState.Success -> {
                    AppContextProvider(dcAppViewModel) {
                        // The app machine renders only after init has succeeded; until then the
                        // skeleton above is all that shows.
                        DCApp(dcAppViewModel.quasaTraApp.appMachine, navigator)
                    }
                }

                is InitState.Failure -> {
                    val errorInfo = initializedScreenState.errorInfo
                    ErrorHandler(errorInfo) {
                        // Retrying calls reInit on the view model, which is expected to drive the
                        // init state back through this when.
                        dcAppViewModel.reInit()
                    }
                }

                else -> {//初始化不处理，显示骨架
                }
            }

        }

    }
}
