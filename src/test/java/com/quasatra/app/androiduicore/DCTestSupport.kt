/*
 * Shared by the design-cloud UI tests: the design-cloud stand-in behind a gate that counts the
 * requests per path and answers 503 for the paths put down, and a view model on a QuasaTraApp
 * pointed at it.
 */
package com.quasatra.app.androiduicore

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.quasatra.app.androiduicore.presentation.DCAppViewModel
import com.quasatra.app.morpheus.quasaTraApp
import com.torlanix.stub.BackendStub
import com.torlanix.stub.DesignCloudBackend
import com.torlanix.stub.StubBackend
import com.torlanix.stub.StubRequest
import com.torlanix.stub.StubResponse
import java.util.concurrent.ConcurrentHashMap

class Gate : StubBackend {
    val down: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val hits = ConcurrentHashMap<String, Int>()

    override fun handle(request: StubRequest): StubResponse? {
        hits.merge(request.path, 1, Int::plus)
        return if (request.path in down) StubResponse(503, """{"error":"down"}""") else null
    }
}

fun gatedStub(gate: Gate): BackendStub = BackendStub(listOf(gate, DesignCloudBackend())).start()

fun dcViewModel(stub: BackendStub, debug: Boolean = false) = DCAppViewModel(quasaTraApp(stub.baseUrl, debug = debug))

fun ComposeTestRule.waitForText(text: String, present: Boolean = true) = waitUntil(10_000) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
}
