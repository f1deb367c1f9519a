/*
 * The SDK's log gate: a message of a level is logged (through Kermit) only when the level's value
 * is at or above the threshold, Warn by default.
 */
package com.quasatra.app.morpheus.logger

import co.touchlab.kermit.Logger
import kotlinx.coroutines.flow.MutableStateFlow

enum class LogLevel(val value: Int) {
    Verbose(2),
    Debug(3),
    Info(4),
    Warn(5),
    Error(6),
}

object DCLogger {
    val _logLevelThreshold = MutableStateFlow(LogLevel.Warn.value)

    fun ensure(level: LogLevel): Boolean = _logLevelThreshold.value <= level.value

    fun verbose(message: () -> String) {
        Logger.v(message())
    }
}
