/*
 * Processors: a page's processor runs its units, subscriptions and init actions as the page
 * machine joins them through MachineActions; init-action guards are lenient where trigger guards
 * are strict; subscriber jobs are kept by key and end their subscription when cancelled.
 */
package com.quasatra.app.morpheus

import com.quasatra.app.morpheus.core.eventbus.SubscribeOption
import com.quasatra.app.morpheus.machine.infra.getInitActions
import com.quasatra.app.morpheus.machine.infra.getSubscriberMap
import com.quasatra.app.morpheus.machine.infra.page.PageContext
import com.quasatra.app.morpheus.machine.infra.page.PageState
import com.quasatra.app.morpheus.machine.infra.page.RouteRelatedContext
import com.quasatra.app.morpheus.machine.infra.runInitActions
import com.quasatra.app.morpheus.model.EventPayload
import com.quasatra.app.morpheus.model.aggregate.DCProcessorRaw
import com.quasatra.app.morpheus.model.valueobject.DCActionRaw
import com.quasatra.app.morpheus.model.valueobject.Subscribe
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MachineActionsTest {
    /**
     * The listener is subscribed before the caller continues, and its job must be cancelled, or
     * runBlocking waits for it.
     */
    private fun CoroutineScope.record(app: QuasaTraApp, channel: String, into: MutableList<EventPayload>) =
        launch(start = CoroutineStart.UNDISPATCHED) {
            app.appGlobal.eventEmitter.subscribeWithChannel(channel, SubscribeOption()) { into += it }
        }

    @Test fun pageProcessorRunsUnitsSubscriptionsAndInitActions() = runBlocking {
        designCloudStub().use { stub ->
            val app = quasaTraApp(stub.baseUrl)
            // Copy-on-write lists let the subscriber callbacks append while waitFor and the
            // filters iterate them.
            val home = CopyOnWriteArrayList<EventPayload>()
            val system = CopyOnWriteArrayList<EventPayload>()
            val listeners = listOf(record(app, "home", home), record(app, "system", system))
            val page = app.appMachine.openPage("home")
            assertEquals(PageState.Ready, page.settled())
            // The init action reached the set-data unit, which wrote under the processor's root path.
            assertEquals(3, (app.appGlobal.dataStoreV2.data.at("shop.products") as JsonArray).size)

            // Event subscriber -> mapped PUSH_CART -> push unit -> data-store subscriber -> guarded action.
            val item = mapOf("sku" to "B2", "name" to "Rice Crackers")
            // The item sits under data.item in the payload.
            app.appGlobal.eventEmitter.publish("home", EventPayload("ADD_TO_CART", mapOf("data" to mapOf("item" to item))))
            // The chain from event to guarded action runs asynchronously, so this polls until the
            // page channel sees CART_CHANGED.
            waitFor { home.any { it.type == "CART_CHANGED" } }
            assertEquals(Json.parseToJsonElement("""[{"sku":"B2","name":"Rice Crackers"}]"""), app.appGlobal.dataStoreV2.data.at("shop.cart"))
            // The ids carry the processor's "shop_" prefix, and the order shows the init action
            // ran before the push action.
            assertEquals(
                listOf("shop_SET_PRODUCTS", "shop_PUSH_CART"),
                system.filter { it.type == "RUN_ACTION_AFTER" }.map { it.payload["id"] },
            )
            // Stopping the page and cancelling the listeners ends every child, so runBlocking can
            // return.
            page.stop()
            listeners.forEach { it.cancel() }
        }
    }

    /**
     * The processor lists the same three actions, in the same order, both as init actions and as
     * triggers of GO on channel "in". With user set to {"name":"Ann"}, the first guard yields an
     * object, the second finds nothing, and the third is true.
     */
    private fun guardedProcessor(): DCProcessorRaw {
        fun action(event: String, guard: String) = DCActionRaw(channel = "out", event = event, guard = guard)
        val actions = mapOf(
            // an object result: lenient init guards let it pass, strict trigger guards block it
            "object" to action("OBJECT", "\"\$ds\".user"),
            "missing" to action("MISSING", "\"\$ds\".user.vip"),
            "true" to action("TRUE", "\"\$ds\".user.name == 'Ann'"),
        )
        return DCProcessorRaw(
            id = "p",
            channelName = "p",
            init = actions.keys.toList(),
            subscribe = listOf(Subscribe.SubscribeEvent(channel = "in", event = "GO", trigger = actions.keys.toList())),
            actions = actions,
        )
    }

    private fun pageContext(app: QuasaTraApp) = PageContext(
        app.appGlobal,
        RouteRelatedContext("t.page", "t", app.appGlobal, "t.page", "t"),
    )

    @Test fun initGuardsAreLenientAndTriggerGuardsStrict() = runBlocking {
        val app = quasaTraApp("http://localhost:1/")
        // The user is written straight into the inner store before any guard is evaluated.
        app.appGlobal.innerDataStore.setData("user", mapOf("name" to "Ann"))
        val deps = mapOf("p" to guardedProcessor())
        val context = pageContext(app)
        val out = CopyOnWriteArrayList<EventPayload>()
        val listener = record(app, "out", out)

        // Lenient filtering keeps the object result and drops only the missing one, which leaves
        // OBJECT and TRUE.
        val initActions = context.getInitActions(listOf("p"), deps, "test")
        assertEquals(listOf("OBJECT", "TRUE"), initActions.map { it.event })
        // The assertion runs with no wait, so the published events have reached the listener by
        // the time runInitActions returns.
        context.runInitActions(initActions)
        assertEquals(listOf("OBJECT", "TRUE"), out.map { it.type })

        out.clear()
        // The subscriber jobs are launched in this scope; yield lets them subscribe before GO is
        // published.
        val jobs = context.getSubscriberMap(listOf("p"), deps, emptyMap(), this, "test")
        yield()
        app.appGlobal.eventEmitter.publish("in", EventPayload("GO"))
        // Under the strict trigger check, only the guard that is actually true passes; the object
        // result blocks OBJECT.
        assertEquals(listOf("TRUE"), out.map { it.type })
        jobs.values.forEach { it.cancel() }
        listener.cancel()
    }

    @Test fun subscriberJobsAreKeptByKeyAndUnsubscribeWhenCancelled() = runBlocking {
        val app = quasaTraApp("http://localhost:1/")
        app.appGlobal.innerDataStore.setData("user", mapOf("name" to "Ann"))
        val deps = mapOf("p" to guardedProcessor())
        val context = pageContext(app)
        val out = CopyOnWriteArrayList<EventPayload>()
        val listener = record(app, "out", out)

        val jobs = context.getSubscriberMap(listOf("p"), deps, emptyMap(), this, "test")
        // The key joins the processor id, the channel and the event with underscores.
        assertEquals(setOf("p_in_GO"), jobs.keys)
        // Passing the existing map back returns the job already stored under the key instead of
        // starting a second subscriber, so one GO still gives one output.
        assertSame(jobs["p_in_GO"], context.getSubscriberMap(listOf("p"), deps, jobs, this, "test")["p_in_GO"])
        yield()
        app.appGlobal.eventEmitter.publish("in", EventPayload("GO"))
        // A single output means TRUE passed once, through the one job.
        assertEquals(1, out.size)

        jobs.values.forEach { it.cancel() }
        // Cancelling ends the subscription, so the GO published next produces nothing.
        yield()
        app.appGlobal.eventEmitter.publish("in", EventPayload("GO"))
        assertEquals(1, out.size)
        listener.cancel()
    }
}
