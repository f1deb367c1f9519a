/*
 * Evaluates JMESPath queries (through io.burt's jmespath-gson runtime) against a JSON object. One
 * query gives its result; a list of queries gives the merge of their object results, or the first
 * result that is not an object (so a null result stands for the whole list). A query that does not
 * parse gives JsonNull.
 */
package com.quasatra.app.morpheus

import com.google.gson.JsonParser
import io.burt.jmespath.gson.GsonRuntime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

class JsonPathMapper {
    private val runtime = GsonRuntime()

    fun queriesToJsonElement(source: JsonObject, query: String): JsonElement =
        search(JsonParser.parseString(source.toString()), query)

    fun queriesToJsonElement(source: JsonObject, queries: List<String>): JsonElement {
        // The source is turned into Gson's form once for all the queries.
        val gsonSource = JsonParser.parseString(source.toString())
        val merged = mutableMapOf<String, JsonElement>()
        for (query in queries) {
            val result = search(gsonSource, query)
            if (result !is JsonObject) return result
            merged.putAll(result)
        }
        return JsonObject(merged)
    }

    private fun search(source: com.google.gson.JsonElement, query: String): JsonElement = try {
        Json.parseToJsonElement(runtime.compile(query).search(source).toString())
    } catch (e: RuntimeException) {
        JsonNull
    }
}
