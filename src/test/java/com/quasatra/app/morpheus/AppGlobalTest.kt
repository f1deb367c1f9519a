/*
 * AppGlobal's jobs: the data store driven by "dataStore" events, its own calls (domain,
 * version, language, hosts, tracer, reload of the current page, debug info, cleaning),
 * and the currency preference merge behind "currencySettings".
 */
package com.quasatra.app.morpheus

import com.quasatra.app.morpheus.core.AppGlobal
import com.quasatra.app.morpheus.debug.DebuggerStore
import com.quasatra.app.morpheus.machine.infra.page.PageState
import com.quasatra.app.morpheus.model.CurrencyConfig
import com.quasatra.app.morpheus.model.CurrencyPreference
import com.quasatra.app.morpheus.model.EventPayload
import com.quasatra.app.morpheus.model.ExchangeRate
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppGlobalTest {
    /**
     * This publishes on the "dataStore" channel with the event type and a map built from the
     * pairs, so every store change in the first test goes through the emitter's handling instead
     * of direct store calls.
     */
    private suspend fun AppGlobal.event(type: String, vararg entries: Pair<String, Any?>) =
        eventEmitter.publish("dataStore", EventPayload(type, mapOf(*entries)))

    @Test fun dataStoreFollowsDataStoreEvents() = runBlocking {
        // This test never calls init, so it needs no server, only the local store, which already
        // holds the client execution-mode entry.
        val appGlobal = quasaTraApp("http://localhost:1/").appGlobal
        assertEquals(text("client"), appGlobal.dataStoreV2.data.at("_mode.execEnv"))
        val seen = mutableListOf<JsonElement?>()
        // UNDISPATCHED runs the collector up to its first suspension right away, so it is
        // subscribed before the first event is published; with the default start, it would only
        // begin at this coroutine's next suspension.
        val job = launch(start = CoroutineStart.UNDISPATCHED) {
            appGlobal.dataStoreV2.subscribeV2("cart").collect { seen += it }
        }

        // Traced step by step, the list becomes ["a","b"], then ["a","c","b"] after the insert at
        // index 1, then ["a","c","b","d"] after the push, then ["A","c","b","d"] after index 0 is
        // set.
        appGlobal.event("SET_DATA", "path" to "cart.items", "value" to listOf("a", "b"))
        appGlobal.event("INSERT_ARRAY_DATA", "path" to "cart.items", "value" to "c", "index" to 1)
        appGlobal.event("PUSH_ARRAY_DATA", "path" to "cart.items", "value" to "d")
        appGlobal.event("SET_DATA", "path" to "cart.items.0", "value" to "A")
        appGlobal.event("SET_DATA", "path" to "cart.owner", "value" to mapOf("name" to "Ann"))
        // runBlocking runs everything on one thread, so the collector records emissions only when
        // this coroutine suspends.
        yield()
        val cart = Json.parseToJsonElement("""{"items":["A","c","b","d"],"owner":{"name":"Ann"}}""")
        assertEquals(cart, appGlobal.dataStoreV2.data.at("cart"))
        assertEquals(cart, seen.last())

        // Malformed events change nothing, and a change elsewhere does not reach the cart's flow.
        val emissions = seen.size
        // The malformed cases are an insert with no index, an index of 9 on a four-item list, a
        // push with no value, and a set with no path.
        appGlobal.event("INSERT_ARRAY_DATA", "path" to "cart.items", "value" to "x")
        appGlobal.event("INSERT_ARRAY_DATA", "path" to "cart.items", "value" to "x", "index" to 9)
        appGlobal.event("PUSH_ARRAY_DATA", "path" to "cart.items")
        appGlobal.event("SET_DATA", "value" to "x")
        appGlobal.event("SET_DATA", "path" to "user", "value" to null)
        appGlobal.event("SET_DATA", "path" to "user.name", "value" to "Bo")
        yield()
        assertEquals(cart, appGlobal.dataStoreV2.data.at("cart"))
        // An unchanged count shows that the cart subscription emitted nothing for any of these
        // events.
        assertEquals(emissions, seen.size)

        // EMPTY_DATA keeps the key with an empty array, while DELETE_DATA removes the key, which
        // leaves {"items":[]}.
        appGlobal.event("EMPTY_DATA", "path" to "cart.items")
        appGlobal.event("DELETE_DATA", "path" to "cart.owner")
        yield()
        assertEquals(Json.parseToJsonElement("""{"items":[]}"""), appGlobal.dataStoreV2.data.at("cart"))
        assertEquals(Json.parseToJsonElement("""{"items":[]}"""), seen.last())
        // runBlocking waits for its child coroutines, so the collector is cancelled before the
        // test returns.
        job.cancel()
    }

    @Test fun appGlobalCallsReachTheirTargets() = runBlocking {
        designCloudStub().use { stub ->
            val quasaTraApp = quasaTraApp(stub.baseUrl, domain = "Elsewhere.Example", debug = true)
            val appGlobal = quasaTraApp.appGlobal
            quasaTraApp.init()
            assertTrue(quasaTraApp.initState.value is InitState.Failure)

            // The new domain is lowercased and the rebuilt client sends it: the app config is found.
            appGlobal.updateDomain("Torlanix.EXAMPLE")
            assertEquals("torlanix.example", appGlobal.getCurrentDomain())
            quasaTraApp.init()
            assertEquals(InitState.Success, quasaTraApp.initState.value)
            appGlobal.updateECAppVersion("2.0.1")
            appGlobal.updateLang("ja")
            assertEquals("design-api.prod.example", appGlobal.getHostList().first())
            assertNotNull(appGlobal.getTracer())
            // Repeated calls return the same tracer instance.
            assertSame(appGlobal.getTracer(), appGlobal.getTracer())
            assertNull(quasaTraApp(stub.baseUrl).appGlobal.getTracer())

            // The scaffold's top page fetches again and its init actions fill the store again.
            val page = quasaTraApp.appMachine.openPage("home")
            // settled waits up to ten seconds for the page to leave its fetching states.
            assertEquals(PageState.Ready, page.settled())
            // Removing "shop" clears what the init actions wrote, so the reload can be seen
            // writing it again.
            appGlobal.event("DELETE_DATA", "path" to "shop")
            assertNull(appGlobal.dataStoreV2.data.at("shop"))
            appGlobal.reloadCurrentPage()
            // The reload runs asynchronously, so this polls every 10 ms for up to ten seconds.
            waitFor { appGlobal.dataStoreV2.data.at("shop.products") != null }

            appGlobal.extractDebugInfo()
            // Both values must be non-null after extractDebugInfo; a null throws and fails the
            // test.
            val debugInfo = DebuggerStore.debugger!!.lastDebugInfo!!
            assertEquals(listOf("torlanix.example", "2.0.1", "ja"), listOf(debugInfo.domain, debugInfo.ecAppVersion, debugInfo.language))
            assertNotNull(debugInfo.dataStore.at("shop.products"))

            appGlobal.cleanScaffoldBody()
            assertTrue(quasaTraApp.appMachine.context.bodyRefs.value.isEmpty())
            appGlobal.cleanDataStore()
            assertEquals(JsonObject(emptyMap()), appGlobal.dataStoreV2.data)
        }
    }

    @Test fun currencyPreferencesMergeIntoCurrencySettings() {
        val appGlobal = quasaTraApp("http://localhost:1/").appGlobal
        val configs = listOf(
            CurrencyConfig("EUR", "€", 2, ",", ".", "symbol"),
            CurrencyConfig("JPY", "¥", 0, ".", ",", "symbol"),
        )
        val rates = listOf(
            ExchangeRate("USD", mapOf("EUR" to 920_000L, "JPY" to 150_000_000L)),
            ExchangeRate("EUR", mapOf("JPY" to 163_000_000L)),
        )
        fun settings() = listOf("currency", "exchangeRate", "symbol").map {
            (appGlobal.dataStoreV2.data.at("currencySettings.$it") as JsonPrimitive).content
        }

        // EUR with base USD takes the rate from the USD table (920000) and the symbol from the EUR
        // config (€).
        appGlobal.updateCurrencyPreference(CurrencyPreference("EUR", "USD", configs, rates))
        assertEquals(listOf("EUR", "920000", "€"), settings())
        // A new currency with the same base keeps that currency and takes its rate.
        appGlobal.updateCurrencyPreference(CurrencyPreference(currency = "JPY", baseCurrency = "USD"))
        assertEquals(listOf("JPY", "150000000", "¥"), settings())
        // A blank currency keeps the stored one; a new base picks its own rate table.
        appGlobal.updateCurrencyPreference(CurrencyPreference(currency = " ", baseCurrency = "EUR"))
        assertEquals(listOf("JPY", "163000000", "¥"), settings())
        assertEquals("EUR", appGlobal.appPreferences.currencyPreference?.baseCurrency)
        // Without a config and a rate for the currency, the earlier settings stay.
        appGlobal.updateCurrencyPreference(CurrencyPreference(currency = "GBP"))
        assertEquals(listOf("JPY", "163000000", "¥"), settings())
    }
}
