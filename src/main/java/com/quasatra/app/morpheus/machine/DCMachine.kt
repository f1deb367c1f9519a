/*
 * The base of the kernel's machines. ContextBase is what a machine's actions run on: the app, the
 * machine's id and its parent's id. DCMachine<S, C, E> has a state flow of S, a context C, and
 * E names the events it handles; stop ends its work.
 */
package com.quasatra.app.morpheus.machine

import com.quasatra.app.morpheus.core.AppGlobal
import kotlinx.coroutines.flow.StateFlow

abstract class ContextBase {
    abstract val appGlobal: AppGlobal
    abstract val id: String
    abstract val parent: String?
}

abstract class DCMachine<S, C : ContextBase, E> {
    abstract val context: C
    abstract val machineState: StateFlow<S>

    abstract fun stop()
}
