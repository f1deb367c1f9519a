/*
 * Stand-in for the app's servers (shop backend, wallet backend, design-cloud API): one small HTTP
 * server on 127.0.0.1 with a free port. Each StubBackend answers its own paths, computing every
 * answer from the request and its data, read from the files under stubs/data and kept in memory,
 * so a change (a deleted card, a new default) sticks while the server runs. Tests and starts run
 * it in-process and point the app's base-URL settings at [baseUrl].
 */
package com.torlanix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class StubRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: String,
)

class StubResponse(val status: Int, val body: String, val contentType: String = "application/json")

/** One server's endpoints; answers null for a path that is not its own. */
interface StubBackend {
    fun handle(request: StubRequest): StubResponse?
}

class BackendStub(private val backends: List<StubBackend>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): BackendStub {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val request = StubRequest(
            method = exchange.requestMethod,
            path = exchange.requestURI.path,
            query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (key, value) = (it.split('=', limit = 2) + "").take(2)
                decode(key) to decode(value)
            },
            headers = exchange.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.first() },
            body = exchange.requestBody.readBytes().decodeToString(),
        )
        val response = try {
            backends.firstNotNullOfOrNull { it.handle(request) } ?: StubResponse(404, """{"error":"not found"}""")
        } catch (e: Exception) {
            StubResponse(500, """{"error":"${e.message}"}""")
        }
        val bytes = response.body.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", response.contentType)
        exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")

    companion object {
        /** Reads a data file under stubs/data (the tests and starts run in the project's folder). */
        fun readData(name: String): String = File("stubs/data", name).readText()
    }
}
