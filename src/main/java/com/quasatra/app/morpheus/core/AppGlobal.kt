/*
 * Holds one app's runtime state: its domain, server config, preferences, a shared data store, the
 * event emitter, cookie storage and an infra service. The init block builds these objects first
 * and only then wires them together. It subscribes the data store to "dataStore" channel events,
 * seeds "_mode", and registers a page hook that copies route page meta into "defaultPageMeta".
 * Other code changes the store by emitting events, which the listener turns into IDataStore calls;
 * readers go through the read-only views. Changing the domain or app version makes infraService
 * rebuild its HTTP client, and currency preferences are merged and projected into
 * "currencySettings".
 */
package com.quasatra.app.morpheus.core

import co.touchlab.kermit.Logger
import com.quasatra.app.morpheus.ExtensionRunner
import com.quasatra.app.morpheus.JsonPathMapper
import com.quasatra.app.morpheus.RoutePathJSMatcher
import com.quasatra.app.morpheus.ServerType
import com.quasatra.app.morpheus.appScope
import com.quasatra.app.morpheus.core.cookie.DCAcceptAllCookiesStorage
import com.quasatra.app.morpheus.core.cookie.DCCookiesStorage
import com.quasatra.app.morpheus.core.datastore.DataStore
import com.quasatra.app.morpheus.core.datastore.DataStoreEvent
import com.quasatra.app.morpheus.core.datastore.IDataStore
import com.quasatra.app.morpheus.core.datastore.ReadOnlyDataStore
import com.quasatra.app.morpheus.core.datastore.ReadOnlyDataStoreV2
import com.quasatra.app.morpheus.core.eventbus.EventEmitter
import com.quasatra.app.morpheus.core.eventbus.IEventEmitter
import com.quasatra.app.morpheus.core.eventbus.SubscribeOption
import com.quasatra.app.morpheus.core.infraservice.InfraService
import com.quasatra.app.morpheus.debug.DebugInfo
import com.quasatra.app.morpheus.debug.DebuggerStore
import com.quasatra.app.morpheus.logger.DCLogger
import com.quasatra.app.morpheus.logger.LogLevel
import com.quasatra.app.morpheus.machine.infra.page.PageContext
import com.quasatra.app.morpheus.machine.infra.scaffold.ScaffoldMachine
import com.quasatra.app.morpheus.model.AppPreferences
import com.quasatra.app.morpheus.model.CurrencyPreference
import com.quasatra.app.morpheus.model.EventPayload
import com.quasatra.app.morpheus.model.PageEvent
import com.quasatra.app.morpheus.model.ServerConfig
import com.quasatra.app.morpheus.model.entity.ThemeStyle
import com.quasatra.app.morpheus.model.valueobject.I18nSource
import com.quasatra.app.morpheus.model.toDataStoreEvent
import com.quasatra.app.morpheus.trace.Tracer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

class AppGlobal(
    initDomain: String,
    internal val serverConfig: ServerConfig,
    val appPreferences: AppPreferences
) {
    /**
     * Shared scope; the data store, the "dataStore" subscription and page reloads all launch their
     * coroutines here.
     */
    private val scope: CoroutineScope = appScope

    val id: String = "app"

    var globalStyle: Map<String, Map<String, ThemeStyle>>? = null
    var globalVar: Map<String, Any>? = null

    var i18nSource: I18nSource? = null
    var i18nDictionary: Map<String, Map<String, String>>? = null

    internal var _mapper: JsonPathMapper? = null
    /**
     * _mapper is set nowhere in the constructor, so reading mapper throws until setCustomMapper
     * has stored one.
     */
    val mapper: JsonPathMapper
        get() = _mapper ?: throw Exception("mapper had something wrong")

    val eventEmitter: IEventEmitter
    /**
     * Refers to the EventEmitter object itself rather than a new instance, so every AppGlobal
     * shares one emitter; eventEmitter exposes it under the IEventEmitter type.
     */
    internal val innerEventEmitter = EventEmitter
    val routePathJSMatcher: RoutePathJSMatcher
    val extensionRunner: ExtensionRunner

    /**
     * Both views return the same innerDataStore, so a write made through an event is seen through
     * either one.
     */
    @Deprecated(message = "use dataStoreV2 instead", replaceWith = ReplaceWith(expression = "dataStoreV2"))
    val dataStore: ReadOnlyDataStore
        get() = innerDataStore

    val dataStoreV2: ReadOnlyDataStoreV2
        get() = innerDataStore

    internal val innerDataStore: IDataStore
    internal val infraLifecycleAction: InfraLifecycleAction
    internal val infraService: InfraService
    internal val cookiesStorage: DCCookiesStorage
    internal val configStore: ConfigStore

    internal var domain: String
    internal var ecAppVersion: String
    var channel: String
    /**
     * Only gates getTracer; it stays false until setDebuggable is called.
     */
    private var isDebug = false
    internal var isNativeJmespathEnabled: Boolean
    private val _tracer: Tracer = Tracer()

    /**
     * Fields are assigned before the setup calls below, because those calls read innerDataStore,
     * eventEmitter and infraLifecycleAction.
     */
    init {
        this.eventEmitter = this.innerEventEmitter
        this.innerDataStore = DataStore(this.scope)
        this.routePathJSMatcher = RoutePathJSMatcher()
        this.extensionRunner = ExtensionRunner()
        this.cookiesStorage = DCCookiesStorage(DCAcceptAllCookiesStorage())
        this.configStore = ConfigStore()
        this.infraLifecycleAction = InfraLifecycleAction()
        this.channel = ""
        // Lowercased here and in updateDomain, so getCurrentDomain always returns lowercase text.
        this.domain = initDomain.lowercase()
        this.ecAppVersion = ""
        // Receives this instance while it is still being built; workspaceId and scaffoldMachine
        // are declared below the init block, so their initializers run only after it finishes.
        this.infraService = InfraService(this, serverConfig)
        this.isNativeJmespathEnabled = true

        this.setupDataStoreListener()
        this.setDefaultDataStoreValue()
        this.setupInfraLifecycleAction()

        setDefaultNetworkChecker(this)
    }

    internal var workspaceId: String? = null

    private fun setupInfraLifecycleAction() {
        // Only GetRouteRelatedConfigDone events that carry non-null page meta act; the meta is
        // serialized to a JsonObject and replaces any earlier "defaultPageMeta". All other events
        // pass through untouched.
        this.infraLifecycleAction.pageContentFetchAfter.add { ctx: PageContext, event: PageEvent ->
            when (event) {
                is PageEvent.GetRouteRelatedConfigDone -> {
                    event.data?.page?.meta?.let {
                        this.innerDataStore.setData(
                            "defaultPageMeta",
                            Json.encodeToJsonElement(it).jsonObject
                        )
                    }
                }
            }
        }
    }

    private fun setupDataStoreListener() {
        scope.launch {
            // Subscribes to channel "dataStore", limited to the five data store event names and to
            // appId "app".
            this@AppGlobal.eventEmitter.subscribeWithChannel(
                "dataStore",
                SubscribeOption(
                    hookEvent = listOf(
                        DataStoreEvent.SET_DATA.name,
                        DataStoreEvent.DELETE_DATA.name,
                        DataStoreEvent.EMPTY_DATA.name,
                        DataStoreEvent.INSERT_ARRAY_DATA.name,
                        DataStoreEvent.PUSH_ARRAY_DATA.name,
                    ),
                    appId = this@AppGlobal.id
                )
            ) lambda@{ payload: EventPayload ->
                val event = payload.toDataStoreEvent() ?: run {
                    // Logging follows this pattern throughout: a message is emitted only when the
                    // threshold is at or below Error.
                    if (DCLogger._logLevelThreshold.value <= LogLevel.Error.value) {
                        Logger.e { "[KERNEL] dataStore event is null" }
                    }
                    // A payload that cannot be converted is logged and dropped, and the store is
                    // left unchanged.
                    return@lambda
                }

                try {
                    // Maps the type string back to an enum value; any value other than the five
                    // handled ones falls to the else branch.
                    when (DataStoreEvent.from(event.type)) {
                        DataStoreEvent.SET_DATA -> {
                            // A SET_DATA event with a null value is ignored without a log entry,
                            // whereas insert and push throw on a missing value.
                            event.data.value?.let {
                                this@AppGlobal.innerDataStore.setData(
                                    event.data.path,
                                    it
                                )
                            }
                        }

                        DataStoreEvent.DELETE_DATA -> this@AppGlobal.innerDataStore.deleteData(
                            event.data.path
                        )

                        DataStoreEvent.EMPTY_DATA -> this@AppGlobal.innerDataStore.emptyData(
                            event.data.path
                        )

                        // Needs both a value and an index; if either is missing, the throw lands
                        // in the catch below, so a malformed event is logged and applies nothing.
                        DataStoreEvent.INSERT_ARRAY_DATA -> {
                            val path = event.data.path
                            val value = event.data.value
                                ?: throw Exception("insertArrayData value is null")
                            val index = event.data.index
                                ?: throw Exception("insertArrayData index is null")
                            this@AppGlobal.innerDataStore.insertArrayData(path, value, index)
                        }

                        DataStoreEvent.PUSH_ARRAY_DATA -> {
                            val path = event.data.path
                            val value = event.data.value
                                ?: throw Exception("pushArrayData value is null")
                            this@AppGlobal.innerDataStore.pushArrayData(path, value)
                        }

                        else -> {
                            if (DCLogger._logLevelThreshold.value <= LogLevel.Error.value) {
                                Logger.e { "[KERNEL] dataStore channel only accept DCEvent.DataStore event" }
                            }
                        }
                    }
                } catch (e: Exception) {
                    if (DCLogger._logLevelThreshold.value <= LogLevel.Error.value) {
                        Logger.e { "[KERNEL] appGlobal dataStore catch error $e" }
                    }
                }
            }
        }
    }

    fun getCurrentDomain(): String {
        return this.domain
    }

    fun getHostList(): List<String> {
        // The when covers every ServerType and gives three hosts in a fixed order for each.
        val hostName = when (this.serverConfig.serverType) {
            ServerType.Production -> {
                listOf(
                    "design-api.prod.example",
                    "design-api-aws.prod.example",
                    "design-api-gcp.prod.example"
                )
            }

            ServerType.Development -> {
                listOf(
                    "design-api.qa.dev.example",
                    "design-api-aws.qa.dev.example",
                    "design-api-gcp.qa.dev.example"
                )
            }
        }
        return hostName
    }

    /**
     * Returns the same Tracer instance on each call, but only in debug mode.
     */
    fun getTracer(): Tracer? {
        if (isDebug) {
            return this._tracer
        }

        return null
    }

    internal fun setDebuggable(isDebug: Boolean) {
        this.isDebug = isDebug
    }

    internal fun setCustomMapper(mapper: JsonPathMapper) {
        this._mapper = mapper
    }

    fun cleanDataStore() {
        this.innerDataStore.clean()
    }

    /**
     * Does nothing when no scaffold machine has been set.
     */
    fun cleanScaffoldBody() {
        this.scaffoldMachine?.context?.cleanBodyRef()
    }

    /**
     * Public, so it can be called again after cleanDataStore to write "_mode" back.
     */
    fun setDefaultDataStoreValue() {
        this@AppGlobal.innerDataStore.setData(
            "_mode", mapOf(
                "execEnv" to "client",
                "renderType" to "app",
                "platform" to "app"
            )
        )
    }

    fun updateCurrencyPreference(currencyPreference: CurrencyPreference) {
        // The first preference is stored as given. Later calls overwrite only the fields that
        // arrive non-blank or non-empty and keep the rest.
        if (appPreferences.currencyPreference == null) {
            appPreferences.currencyPreference = currencyPreference
        } else {
            if (!currencyPreference.currency.isNullOrBlank()) {
                appPreferences.currencyPreference?.currency = currencyPreference.currency
            }
            if (!currencyPreference.baseCurrency.isNullOrBlank()) {
                appPreferences.currencyPreference?.baseCurrency = currencyPreference.baseCurrency
            }
            if (!currencyPreference.currencyConfigs.isNullOrEmpty()) {
                appPreferences.currencyPreference?.currencyConfigs =
                    currencyPreference.currencyConfigs
            }
            if (!currencyPreference.exchangeRates.isNullOrEmpty()) {
                appPreferences.currencyPreference?.exchangeRates =
                    currencyPreference.exchangeRates
            }
        }

        // The rate comes from the exchange-rate entry whose baseCurrency matches, looked up by the
        // currency code. Example: currency "EUR" with base "USD" reads rates["EUR"] from the "USD"
        // entry; if that key is missing, rate is null and nothing is written.
        val currency = appPreferences.currencyPreference?.currency
        val baseCurrency = appPreferences.currencyPreference?.baseCurrency
        val exchangeRate =
            appPreferences.currencyPreference?.exchangeRates?.firstOrNull { exchangeRate ->
                exchangeRate.baseCurrency == baseCurrency
            }
        // When currency equals baseCurrency, the fixed value 1000000L is used and no rate table is
        // needed. This also happens when both are null.
        val rate = if (currency == baseCurrency){
            1000000L
        }else {
            exchangeRate?.rates?.get(currency)
        }

        val currencyConfig =
            appPreferences.currencyPreference?.currencyConfigs?.firstOrNull { currencyConfig ->
                currencyConfig.code == currency
            }

        // currencySettings is written only when a preference, a rate and a config whose code
        // matches the currency all exist; otherwise the earlier entry stays.
        if (appPreferences.currencyPreference != null && rate != null && currencyConfig != null) {
            innerDataStore.setData(
                "currencySettings", mapOf(
                    "currency" to currency,
                    "exchangeRate" to rate,
                    "code" to currencyConfig.code,
                    "symbol" to currencyConfig.symbol,
                    "decimalDigits" to currencyConfig.decimalDigits,
                    "decimalSeparator" to currencyConfig.decimalSeparator,
                    "groupSeparator" to currencyConfig.groupSeparator,
                    "display" to currencyConfig.display,
                )
            )
        }
    }

    fun updateDomain(domain: String) {
        this.domain = domain.lowercase()
        // Rebuilds the client after the field change, so the rebuild sees the new lowercased
        // domain.
        this.infraService.refreshHttpClient()
    }

    fun updateLang(lang: String) {
        // Changes only the preference; unlike the domain and version updaters, it neither
        // refreshes the client nor writes to the store.
        this.appPreferences.language = lang
    }

    fun updateECAppVersion(version: String) {
        this.ecAppVersion = version
        this.infraService.refreshHttpClient()
    }

    internal var scaffoldMachine: ScaffoldMachine? = null

    fun extractDebugInfo() {
        // Does nothing when DebuggerStore has no debugger.
        DebuggerStore.debugger?.extract(debugInfo = DebugInfo.fromAppGlobal(appGlobal = this))
    }

    fun reloadCurrentPage() {
        // Does nothing without a scaffold machine or bodyRefs. The top page is taken from bodyRefs
        // and reloaded asynchronously on scope; a null page is passed on as it is.
        val bodyRefs = this.scaffoldMachine?.context?.bodyRefs
        bodyRefs?.let {
            val currentPage = this.scaffoldMachine?.context?.getTopPageMachine(it)
            scope.launch {
                reloadTopPage(currentPage)
            }
        }
    }
}
