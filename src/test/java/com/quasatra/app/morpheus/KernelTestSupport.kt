/*
 * Shared by the kernel tests: the design-cloud stand-in, a QuasaTraApp pointed at it, and waits
 * for a page machine to settle or for a condition to hold.
 */
package com.quasatra.app.morpheus

import com.quasatra.app.morpheus.machine.infra.page.PageMachine
import com.quasatra.app.morpheus.machine.infra.page.PageState
import com.quasatra.app.morpheus.model.ServerConfig
import com.torlanix.stub.BackendStub
import com.torlanix.stub.DesignCloudBackend
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun designCloudStub(): BackendStub = BackendStub(listOf(DesignCloudBackend())).start()

fun quasaTraApp(baseUrl: String, domain: String = "torlanix.example", debug: Boolean = false) =
    QuasaTraApp(domain, ServerConfig(ServerType.Production, baseUrl), debug = debug)

private val loading = setOf(
    PageState.Initializing,
    PageState.Checking,
    PageState.RouteRelatedFetching,
    PageState.PageRelatedFetching,
)

suspend fun PageMachine.settled(): PageState = withTimeout(10_000) { machineState.first { it !in loading } }

suspend fun waitFor(condition: () -> Boolean) = withTimeout(10_000) {
    while (!condition()) delay(10)
}

/** The value under a dotted path of a JSON object, or null. */
fun JsonElement.at(path: String): JsonElement? =
    path.split('.').fold<String, JsonElement?>(this) { element, key -> (element as? JsonObject)?.get(key) }

fun text(value: String) = JsonPrimitive(value)
