/*
 * The app machine: the scaffold of the app, with the app config (routes, home page) and the
 * body's page machines, the top one last. openPage creates and starts the page machine of a route
 * path and puts it on top; closePage stops one and takes it out; cleanBodyRef stops them all.
 */
package com.quasatra.app.morpheus.machine.infra.scaffold

import com.quasatra.app.morpheus.core.AppGlobal
import com.quasatra.app.morpheus.machine.ContextBase
import com.quasatra.app.morpheus.machine.DCMachine
import com.quasatra.app.morpheus.machine.infra.page.PageMachine
import com.quasatra.app.morpheus.machine.infra.page.RouteRelatedContext
import com.quasatra.app.morpheus.model.AppConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

class ScaffoldContext(
    override val appGlobal: AppGlobal,
) : ContextBase() {
    override val id: String = "${appGlobal.id}.scaffold"
    override val parent: String? = appGlobal.id

    val appConfig: AppConfig?
        get() = appGlobal.configStore.appConfig

    val bodyRefs = MutableStateFlow<List<PageMachine>>(emptyList())

    fun getTopPageMachine(bodyRefs: StateFlow<List<PageMachine>>): PageMachine? = bodyRefs.value.lastOrNull()

    fun cleanBodyRef() {
        bodyRefs.getAndUpdate { emptyList() }.forEach { it.stop() }
    }
}

class ScaffoldMachine(
    appGlobal: AppGlobal,
) : DCMachine<List<PageMachine>, ScaffoldContext, Nothing>() {
    override val context = ScaffoldContext(appGlobal)
    override val machineState: StateFlow<List<PageMachine>> = context.bodyRefs

    fun openPage(path: String): PageMachine {
        val pageMachine = PageMachine.create(
            RouteRelatedContext(
                closestNamespace = "$path.page",
                closestNamedRouteResourceId = path,
                appGlobal = context.appGlobal,
                contextNamespace = "$path.page",
                contextNamedRouteResourceId = path,
            )
        )
        context.bodyRefs.update { it + pageMachine }
        return pageMachine
    }

    fun closePage(pageMachine: PageMachine) {
        pageMachine.stop()
        context.bodyRefs.update { it - pageMachine }
    }

    override fun stop() = context.cleanBodyRef()
}
