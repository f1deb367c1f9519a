/*
 * The page machine of one route. It fetches the route's config (RouteRelatedFetching; NoMatch
 * when no route matches), runs the page hooks, fetches the page and its components
 * (PageRelatedFetching), builds one ComponentMachine per placed component, keyed
 * "pageId.componentId", then runs the page's processors (units, subscriptions, init actions)
 * through MachineActions and is Ready. A failed fetch gives RouteRelatedFailure or
 * PageRelatedFailure. A Refetch event on defaultChannelName, or reload(), fetches again;
 * stop() ends its subscriptions and units.
 */
package com.quasatra.app.morpheus.machine.infra.page

import com.quasatra.app.morpheus.core.AppGlobal
import com.quasatra.app.morpheus.core.eventbus.SubscribeOption
import com.quasatra.app.morpheus.error.ErrorInfo
import com.quasatra.app.morpheus.error.toErrorInfo
import com.quasatra.app.morpheus.machine.ContextBase
import com.quasatra.app.morpheus.machine.DCMachine
import com.quasatra.app.morpheus.machine.infra.addDataStoreWaitingInitAction
import com.quasatra.app.morpheus.machine.infra.component.ComponentContext
import com.quasatra.app.morpheus.machine.infra.component.ComponentMachine
import com.quasatra.app.morpheus.machine.infra.getInitActions
import com.quasatra.app.morpheus.machine.infra.getSubscriberMap
import com.quasatra.app.morpheus.machine.infra.runInitActions
import com.quasatra.app.morpheus.machine.infra.spawnProcessorUnit
import com.quasatra.app.morpheus.model.EventPayload
import com.quasatra.app.morpheus.model.PageEvent
import com.quasatra.app.morpheus.model.aggregate.DCComponentRaw
import com.quasatra.app.morpheus.model.aggregate.DCProcessorRaw
import com.quasatra.app.morpheus.model.aggregate.PageRaw
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

sealed class PageState {
    data object Initializing : PageState()
    data object Checking : PageState()
    data object RouteRelatedFetching : PageState()
    data object PageRelatedFetching : PageState()
    data object TagRelatedFetching : PageState()
    data object RefreshOnReady : PageState()
    data object Ready : PageState()
    data object NoMatch : PageState()
    data class RouteRelatedFailure(val errorInfo: ErrorInfo) : PageState()
    data class PageRelatedFailure(val errorInfo: ErrorInfo) : PageState()
    data class TagRelatedFailure(
        val targetChannel: String,
        val eventPayload: EventPayload,
        val errorInfo: ErrorInfo,
    ) : PageState()
}

/** Where a page sits: its route resource id and namespace, and its closest named ancestor's. */
class RouteRelatedContext(
    val closestNamespace: String,
    val closestNamedRouteResourceId: String,
    val appGlobal: AppGlobal,
    val contextNamespace: String,
    val contextNamedRouteResourceId: String,
    val drawerStateValue: String? = null,
)

/** The design-cloud API's answer for a page: the page and the definitions of its components. */
@Serializable
data class PageConfig(
    val pageRaw: PageRaw? = null,
    val components: Map<String, DCComponentRaw> = emptyMap(),
)

/** id: the route resource id (e.g. "home"); config and componentRefs are set once fetched. */
class PageContext(
    override val appGlobal: AppGlobal,
    val routeRelatedContext: RouteRelatedContext,
) : ContextBase() {
    override val id: String = routeRelatedContext.contextNamedRouteResourceId
    override val parent: String? = appGlobal.id

    @Volatile
    var config: PageConfig? = null
        internal set

    @Volatile
    var componentRefs: Map<String, ComponentMachine> = emptyMap()
        internal set
}

class PageMachine private constructor(
    override val context: PageContext,
) : DCMachine<PageState, PageContext, PageEvent>() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Subscriptions start in place, so they are live before the init actions run. */
    private val subscriberScope = CoroutineScope(scope.coroutineContext + Dispatchers.Unconfined)
    private val _machineState = MutableStateFlow<PageState>(PageState.Initializing)
    override val machineState: StateFlow<PageState> = _machineState
    val defaultChannelName: String = context.routeRelatedContext.contextNamespace

    private var loadJob: Job? = null
    private var subscriberJobs: Map<String, Job> = emptyMap()
    private val unitRefs = ConcurrentHashMap<String, DCMachine<*, *, *>>()
    private val refetchListener: suspend (EventPayload) -> Unit = { reload() }

    private fun start() {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            context.appGlobal.eventEmitter.subscribeWithChannel(
                defaultChannelName,
                SubscribeOption(id = context.id, events = listOf(PageEvent.Refetch.type)),
                refetchListener,
            )
        }
        reload()
    }

    /** The fetch in progress, if any, ends before the new one starts. */
    @Synchronized
    fun reload() {
        val previous = loadJob
        loadJob = scope.launch {
            previous?.cancelAndJoin()
            load()
        }
    }

    override fun stop() {
        context.appGlobal.eventEmitter.unsubscribeWithChannel(defaultChannelName, refetchListener)
        unitRefs.values.forEach { it.stop() }
        unitRefs.clear()
        scope.cancel()
    }

    private suspend fun load() {
        val infraService = context.appGlobal.infraService
        _machineState.value = PageState.Checking
        _machineState.value = PageState.RouteRelatedFetching
        val route = try {
            infraService.fetchRouteConfig(context.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _machineState.value = PageState.RouteRelatedFailure(e.toErrorInfo())
            return
        }
        if (route?.page == null) {
            _machineState.value = PageState.NoMatch
            return
        }
        context.appGlobal.infraLifecycleAction.pageContentFetchAfter.forEach {
            it(context, PageEvent.GetRouteRelatedConfigDone(route))
        }

        _machineState.value = PageState.PageRelatedFetching
        val config = try {
            infraService.fetchPageConfig(route.page.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _machineState.value = PageState.PageRelatedFailure(e.toErrorInfo())
            return
        }
        context.componentRefs = config.pageRaw?.component.orEmpty().values.mapNotNull { component ->
            config.components[component.id]?.let { raw ->
                val id = "${context.id}.${component.id}"
                id to ComponentMachine(ComponentContext(context.appGlobal, id, context.id, raw, config.components))
            }
        }.toMap()
        context.config = config
        runProcessors(config.pageRaw?.processor.orEmpty())
        _machineState.value = PageState.Ready
    }

    /** Units first, then subscriptions (kept by key across reloads), then the init actions. */
    private suspend fun runProcessors(deps: Map<String, DCProcessorRaw>) {
        val ids = deps.keys.toList()
        context.spawnProcessorUnit(ids, deps, context.id, unitRefs, from = "page").forEach {
            unitRefs[it.id] = it.machine
        }
        val jobs = context.getSubscriberMap(ids, deps, subscriberJobs, subscriberScope, "page")
        subscriberJobs.filterKeys { it !in jobs }.values.forEach { it.cancel() }
        subscriberJobs = jobs
        val initActions = context.getInitActions(ids, deps, "page")
        context.addDataStoreWaitingInitAction(initActions)
        context.runInitActions(initActions)
    }

    companion object {
        fun create(routeRelatedContext: RouteRelatedContext): PageMachine =
            PageMachine(PageContext(routeRelatedContext.appGlobal, routeRelatedContext)).also { it.start() }
    }
}
