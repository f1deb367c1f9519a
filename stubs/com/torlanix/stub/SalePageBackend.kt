/*
 * Stand-in for the shop backend's GraphQL endpoint (POST graphql), the sale page query by ids:
 * it reads the query's variables (applicationId, salePageIds) and answers, in the order asked,
 * with the sale pages of that shop from stubs/data/shop/sale-pages.json. Ids that the shop has
 * no sale page for are left out; another operation is not its own.
 */
package com.torlanix.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class SalePageBackend : StubBackend {
    private val salePages: List<JsonObject> =
        JsonParser.parseString(BackendStub.readData("shop/sale-pages.json")).asJsonArray.map { it.asJsonObject }

    override fun handle(request: StubRequest): StubResponse? {
        if (request.method != "POST" || request.path != "/graphql") {
            return null
        }
        val body = JsonParser.parseString(request.body).asJsonObject
        if (body.get("operationName")?.asString != OPERATION_NAME) {
            return null
        }
        val variables = body.getAsJsonObject("variables")
        val shopId = variables.get("applicationId").asInt
        val ids = variables.get("salePageIds")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt }.orEmpty()
        val list = JsonArray()
        ids.forEach { id ->
            salePages.firstOrNull { it.get("shopId").asInt == shopId && it.get("id").asInt == id }?.let { page ->
                val salePage = page.deepCopy().apply { remove("shopId") }
                list.add(JsonObject().apply { add("salePage", salePage) })
            }
        }
        val data = JsonObject().apply { add("salePageList", list) }
        return StubResponse(200, Gson().toJson(JsonObject().apply { add("data", data) }))
    }

    private companion object {
        const val OPERATION_NAME = "Android_getSalePageListById"
    }
}
