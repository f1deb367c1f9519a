/*
 * Hooks the page machines call at points of their life: pageContentFetchAfter runs with the page's
 * context and event after a page fetched its route config. reloadTopPage reloads the scaffold's
 * top page, if there is one; setDefaultNetworkChecker gives the app's InfraService its default
 * checker, which lets every request go.
 */
package com.quasatra.app.morpheus.core

import com.quasatra.app.morpheus.machine.infra.page.PageContext
import com.quasatra.app.morpheus.machine.infra.page.PageMachine
import com.quasatra.app.morpheus.model.PageEvent
import java.util.concurrent.CopyOnWriteArrayList

class InfraLifecycleAction {
    val pageContentFetchAfter: MutableList<(PageContext, PageEvent) -> Unit> = CopyOnWriteArrayList()
}

internal suspend fun reloadTopPage(pageMachine: PageMachine?) {
    pageMachine?.reload()
}

internal fun setDefaultNetworkChecker(appGlobal: AppGlobal) {
    appGlobal.infraService.networkChecker = { true }
}
