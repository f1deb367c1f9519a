/*
 * Debug support. DebugInfo is a snapshot of an app's state (domain, app version, language, data
 * store and, in debug mode, the trace). DebuggerStore holds the debugger that AppGlobal hands such
 * snapshots to: QuasaTraApp sets one in debug mode; it logs each snapshot and keeps the last.
 */
package com.quasatra.app.morpheus.debug

import co.touchlab.kermit.Logger
import com.quasatra.app.morpheus.core.AppGlobal
import com.quasatra.app.morpheus.logger.DCLogger
import com.quasatra.app.morpheus.logger.LogLevel
import kotlinx.serialization.json.JsonElement

data class DebugInfo(
    val domain: String,
    val ecAppVersion: String,
    val language: String,
    val dataStore: JsonElement,
    val trace: String?,
) {
    companion object {
        fun fromAppGlobal(appGlobal: AppGlobal): DebugInfo = DebugInfo(
            domain = appGlobal.getCurrentDomain(),
            ecAppVersion = appGlobal.ecAppVersion,
            language = appGlobal.appPreferences.language,
            dataStore = appGlobal.dataStoreV2.data,
            trace = appGlobal.getTracer()?.dump(),
        )
    }
}

class Debugger {
    @Volatile
    var lastDebugInfo: DebugInfo? = null
        private set

    fun extract(debugInfo: DebugInfo) {
        lastDebugInfo = debugInfo
        if (DCLogger.ensure(LogLevel.Warn)) {
            Logger.w { "[KERNEL] debug info $debugInfo" }
        }
    }
}

object DebuggerStore {
    @Volatile
    var debugger: Debugger? = null
}
