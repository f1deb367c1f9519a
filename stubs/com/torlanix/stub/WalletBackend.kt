/*
 * Stand-in for the wallet backend (a StubBackend for BackendStub): users and their cards kept in
 * memory from stubs/data/wallet/cards.json, colours and add-card providers from settings.json.
 * Under /wallet/: card list of a category, set default (the only one of its category), delete
 * (with a passcode grant, used once), provider card entry URL and page, passcode check, colours,
 * provider options. All but the page need the user's token; refusals are {"detail":{"code":…}}.
 */
package com.torlanix.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.util.UUID

class WalletBackend : StubBackend {
    private val users = JsonParser.parseString(BackendStub.readData("wallet/cards.json")).asJsonObject["users"].asJsonArray
        .map { it.asJsonObject }.associateBy { it["id"].asString }
    private val settings = JsonParser.parseString(BackendStub.readData("wallet/settings.json")).asJsonObject
    private val providers = settings["providers"].asJsonArray.map { it.asJsonObject }

    /** Grant → "userId/destination" it was given for. */
    private val grants = mutableMapOf<String, String>()

    override fun handle(request: StubRequest): StubResponse? {
        if (!request.path.startsWith("/wallet/")) return null
        if (request.method == "GET" && request.path == "/wallet/credit-card") return entryPage(request.query["provider"])
        val body = if (request.body.isBlank()) JsonObject() else JsonParser.parseString(request.body).asJsonObject
        val userId = request.query["userId"] ?: body["userId"]?.asString
        val user = users[userId] ?: return refuse(404, "USER_NOT_FOUND")
        if (request.headers["authorization"] != "Bearer ${user["token"].asString}") return refuse(401, "UNAUTHORIZED")
        val cards = user["cards"].asJsonArray
        return when ("${request.method} ${request.path}") {
            "GET /wallet/cards" -> ok("cards", JsonArray().apply {
                cards.filter { it.asJsonObject["category"].asString == request.query["type"] }.forEach(::add)
            })
            "POST /wallet/cards/default" -> {
                val card = findCard(cards, body) ?: return refuse(404, "CARD_NOT_FOUND")
                if (card["isExpired"].asBoolean) return refuse(409, "CARD_EXPIRED")
                cards.map { it.asJsonObject }.filter { it["category"] == card["category"] }
                    .forEach { it.addProperty("isDefault", it === card) }
                ok()
            }
            "POST /wallet/cards/delete" -> {
                val card = findCard(cards, body) ?: return refuse(404, "CARD_NOT_FOUND")
                if (grants.remove(body["grant"]?.asString) != "$userId/DeleteCreditCard") return refuse(403, "GRANT_INVALID")
                cards.remove(card)
                ok()
            }
            "POST /wallet/providers/select" -> {
                val key = body["provider"]?.asString
                val provider = providers.firstOrNull { it["key"].asString == key }
                if (provider == null || !provider["supported"].asBoolean) return refuse(422, "PROVIDER_UNSUPPORTED")
                ok("url", JsonPrimitive("http://${request.headers["host"]}/wallet/credit-card?provider=$key"))
            }
            "POST /wallet/passcode" -> {
                if (body["passcode"]?.asString != user["passcode"].asString) return refuse(403, "PASSCODE_WRONG")
                val grant = UUID.randomUUID().toString()
                grants[grant] = "$userId/${body["destination"]?.asString}"
                ok("grant", JsonPrimitive(grant))
            }
            "GET /wallet/colors" -> ok("colors", settings["colors"])
            "GET /wallet/providers" -> ok("message", JsonObject().apply {
                add("options", JsonArray().apply {
                    providers.forEach { p -> add(JsonObject().apply { add("name", p["name"]); add("key", p["key"]) }) }
                })
            })
            else -> null
        }
    }

    private fun findCard(cards: JsonArray, body: JsonObject): JsonObject? =
        cards.map { it.asJsonObject }.firstOrNull { it["id"].asString == body["cardId"]?.asString }

    private fun entryPage(providerKey: String?): StubResponse {
        val provider = providers.firstOrNull { it["key"].asString == providerKey }?.get("name")?.asString ?: "Wallet"
        return StubResponse(200, "<html><body><h1>Add a credit card</h1><p>$provider</p></body></html>", "text/html")
    }

    private fun ok(key: String? = null, value: JsonElement? = null) =
        StubResponse(200, JsonObject().apply { if (key != null) add(key, value) }.toString())

    private fun refuse(status: Int, code: String) = StubResponse(
        status,
        JsonObject().apply { add("detail", JsonObject().apply { addProperty("code", code) }) }.toString(),
    )
}
