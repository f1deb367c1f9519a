/*
 * The view model of a design-cloud app on screen. It holds the QuasaTraApp and starts its init
 * unless that has already succeeded (reInit is the retry). Once the app config is there it
 * publishes the route map (path to screen data), and it follows the app machine's top page to
 * publish the current screen's data. It also holds the debug overlay switch, one reload flag per
 * single-page path, and the page scroll manager, whose pages report their scroll position to
 * pageScrollValue.
 */
package com.quasatra.app.androiduicore.presentation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quasatra.app.androiduicore.presentation.infra.page.PageScrollManager
import com.quasatra.app.androiduicore.presentation.infra.page.PageScrollValue
import com.quasatra.app.androiduicore.presentation.navigation.NavigationState
import com.quasatra.app.androiduicore.presentation.navigation.ScreenData
import com.quasatra.app.morpheus.InitState
import com.quasatra.app.morpheus.QuasaTraApp
import com.quasatra.app.morpheus.model.RouteRaw
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

class DCAppViewModel(
    val quasaTraApp: QuasaTraApp,
) : ViewModel() {
    private val _dcRoutes = MutableLiveData<NavigationState>()
    val dcRoutes: LiveData<NavigationState> = _dcRoutes

    private val _currentScreenData = MutableLiveData<ScreenData>()
    val currentScreenData: LiveData<ScreenData> = _currentScreenData

    private val _isDebug = MutableLiveData(false)
    val isDebug: LiveData<Boolean> = _isDebug

    private val _pageScrollValue = MutableLiveData<PageScrollValue>()
    val pageScrollValue: LiveData<PageScrollValue> = _pageScrollValue

    val pageScrollManager = PageScrollManager { _pageScrollValue.value = it }

    private val singlePageReloads = mutableMapOf<String, MutableLiveData<Boolean>>()

    init {
        val appMachine = quasaTraApp.appMachine
        viewModelScope.launch {
            quasaTraApp.initState.filterIsInstance<InitState.Success>().collect {
                _dcRoutes.value = NavigationState(
                    screenMap = appMachine.context.appConfig?.routes?.associate { it.path to screenData(it) },
                )
            }
        }
        // The top page machine of the app's body is the page on screen.
        viewModelScope.launch {
            appMachine.machineState.collect { pages ->
                val path = pages.lastOrNull()?.context?.id
                appMachine.context.appConfig?.routes?.firstOrNull { it.path == path }?.let {
                    _currentScreenData.value = screenData(it)
                }
            }
        }
        if (quasaTraApp.initState.value !is InitState.Success) {
            reInit()
        }
    }

    private fun screenData(route: RouteRaw) = ScreenData(
        title = route.title,
        navRoute = route,
        url = "https://${quasaTraApp.appGlobal.getCurrentDomain()}/${route.path}",
    )

    fun reInit() {
        viewModelScope.launch { quasaTraApp.init() }
    }

    fun setDebug(debug: Boolean) {
        _isDebug.value = debug
    }

    /** Set it to true to have the single page of this path reload once. */
    fun getSinglePageReload(path: String): MutableLiveData<Boolean> =
        singlePageReloads.getOrPut(path) { MutableLiveData(false) }

    fun singlePageReloadComplete(path: String) {
        getSinglePageReload(path).value = false
    }
}
