/*
 * The design-cloud SDK set up in one place: builds the app's AppGlobal with its JMESPath mapper
 * and debug setting, and the app machine (the scaffold whose body holds the page machines).
 * init() fetches the app config from the design-cloud API: initState goes Fetching, then Success,
 * or Failure when the config can't be had; calling it again is the retry.
 */
package com.quasatra.app.morpheus

import com.quasatra.app.morpheus.core.AppGlobal
import com.quasatra.app.morpheus.debug.Debugger
import com.quasatra.app.morpheus.debug.DebuggerStore
import com.quasatra.app.morpheus.error.ErrorInfo
import com.quasatra.app.morpheus.error.toErrorInfo
import com.quasatra.app.morpheus.machine.infra.scaffold.ScaffoldMachine
import com.quasatra.app.morpheus.model.AppPreferences
import com.quasatra.app.morpheus.model.ServerConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

sealed class InitState {
    data object Fetching : InitState()
    data object Success : InitState()
    data class Failure(val errorInfo: ErrorInfo) : InitState()
}

/**
 * Build it on the main thread (AppGlobal subscribes its data store there).
 */
class QuasaTraApp(
    domain: String,
    serverConfig: ServerConfig,
    appPreferences: AppPreferences = AppPreferences(),
    debug: Boolean = false,
) {
    val appGlobal: AppGlobal = AppGlobal(domain, serverConfig, appPreferences).apply {
        setCustomMapper(JsonPathMapper())
        setDebuggable(debug)
    }

    val appMachine: ScaffoldMachine = ScaffoldMachine(appGlobal)

    private val _initState = MutableStateFlow<InitState>(InitState.Fetching)
    val initState: StateFlow<InitState> = _initState

    init {
        appGlobal.scaffoldMachine = appMachine
        if (debug) {
            DebuggerStore.debugger = Debugger()
        }
    }

    suspend fun init() {
        _initState.value = InitState.Fetching
        _initState.value = try {
            appGlobal.configStore.appConfig = appGlobal.infraService.fetchAppConfig()
            InitState.Success
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            InitState.Failure(e.toErrorInfo())
        }
    }
}
