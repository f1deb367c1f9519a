/*
 * The kernel's shared pieces: the app-wide coroutine scope, the server types, and the extension
 * and route-matching hooks that AppGlobal holds (this app has no extensions or JS route matching,
 * so they carry no behaviour).
 */
package com.quasatra.app.morpheus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * On the main thread, and started in place when already there, so a subscription that AppGlobal
 * launches while it is built is in place when its constructor returns.
 */
val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

enum class ServerType {
    Production,
    Development,
}

class ExtensionRunner

class RoutePathJSMatcher

class ExtensionConfig
