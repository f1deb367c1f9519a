/*
 * Stand-in for the shop backend's short links (a StubBackend for BackendStub): POST
 * api/short-links {"url"} answers {"shortUrl": "http://<host>/s/<code>"}, the code computed from
 * the URL (the same URL gets the same code).
 */
package com.torlanix.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigInteger
import java.security.MessageDigest

class ShortLinkBackend : StubBackend {
    override fun handle(request: StubRequest): StubResponse? = when {
        request.method == "POST" && request.path == "/api/short-links" -> {
            val url = JsonParser.parseString(request.body).asJsonObject["url"]?.asString.orEmpty()
            if (url.isEmpty()) {
                StubResponse(400, """{"error":"url is required"}""")
            } else {
                val digest = MessageDigest.getInstance("SHA-256").digest(url.encodeToByteArray())
                val code = BigInteger(1, digest).toString(36).take(7)
                val answer = JsonObject().apply { addProperty("shortUrl", "http://${request.headers["host"]}/s/$code") }
                StubResponse(200, answer.toString())
            }
        }
        else -> null
    }
}
