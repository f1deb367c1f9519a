/*
 * Stand-in for the shop backend's store stock part: answers the store stock notice and the stock
 * queries (stores holding a sku, in one city or all cities with cityId -99, from startIndex for
 * count stores, with the total that match) from stubs/data/shop/store-stock.json.
 */
package com.torlanix.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class StoreStockBackend(data: String = BackendStub.readData("shop/store-stock.json")) : StubBackend {
    private val root = JsonParser.parseString(data).asJsonObject
    private val stores = root["stores"].asJsonArray.map { it.asJsonObject }.associateBy { it["storeId"].asInt }

    override fun handle(request: StubRequest): StubResponse? = when (request.path) {
        "/api/storestock/notice" -> answer(root["notice"])
        "/api/storestock/stock" -> stock(request.query)
        else -> null
    }

    private fun stock(query: Map<String, String>): StubResponse {
        val skuId = query["skuId"] ?: return StubResponse(400, """{"error":"skuId is required"}""")
        val cityId = query["cityId"]?.toInt() ?: ALL_CITIES
        // Each stock entry of the sku, joined with its store (city, name, oversea).
        val matching = (root["skus"].asJsonObject[skuId]?.asJsonArray ?: JsonArray())
            .map { entry ->
                val stock = entry.asJsonObject
                stores.getValue(stock["storeId"].asInt).deepCopy().apply {
                    stock.entrySet().forEach { (key, value) -> add(key, value) }
                }
            }
            .filter { cityId == ALL_CITIES || it["cityId"].asInt == cityId }
        val startIndex = query["startIndex"]?.toInt() ?: 0
        val count = query["count"]?.toInt() ?: matching.size
        val page = JsonArray().apply { matching.drop(startIndex).take(count).forEach { add(it) } }
        return answer(
            JsonObject().apply {
                add("stockList", page)
                addProperty("totalCount", matching.size)
            },
        )
    }

    private fun answer(data: JsonElement) =
        StubResponse(200, JsonObject().apply { add("data", data) }.toString())

    companion object {
        private const val ALL_CITIES = -99
    }
}
