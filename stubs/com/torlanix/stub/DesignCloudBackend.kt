/*
 * Stand-in for the design-cloud API (a StubBackend of BackendStub). It answers from the files of
 * the request's domain (header X-DC-Domain) under stubs/data/designcloud/<domain>/:
 *  - GET /dc/app: app.json, the app config: {"id", "name", "homePagePath",
 *    "routes": [{"path", "title", "pageId"}]}; 404 for an unknown domain.
 *  - GET /dc/route?path=P: the route whose path is P, as {"path", "page": {"id", "meta"}}, the
 *    meta ({"title", "description"}) taken from the page file; 404 when no route matches.
 *  - GET /dc/page?id=I: {"pageRaw": pages/I.json, "components": {id: components/id.json}} with
 *    every component the page places and, in turn, every component a "component" node names.
 * A page (kernel PageRaw): "id", "channelName", "meta", "style" (name to {"backgroundColor",
 * "color", "padding", "fontSize", "borderRadius"}; "_self" is the page's), either "areasTemplate"
 * (rows of area names) or "meshArea" ({"order", "col": {"division"}, "row": {"division"}}),
 * "area" (name to {"style", "component": [ids]}), "component" (id to {"id", "visible"}) and
 * "processor" (id to {"id", "channelName", "rootDataStorePath", "init": [action names],
 * "actions": name to {"channel", "event", "payload", "payloadMapping": [JMESPath], "guard":
 * JMESPath}, "subscribe": [{"type": "event", "channel", "event", "trigger"} or {"type":
 * "dataStore", "dataSource", "trigger", "guard"}], "units": name to {"type": "setData" |
 * "deleteData" | "insertArrayData" | "emptyData" | "pushArrayData", "bind…Event",
 * "bind…AfterEvent"}}). Queries read the data store as "$ds".
 * A component (kernel DCComponentRaw): "id", "name", "channelName", "areasTemplate", "area" (name
 * to {"element": root element id, "style"}), "style", "content" (element id to a node: {"type":
 * "duplicate"|"single", "content": id}, {"type": "distinct", "content": [ids]}, {"type":
 * "carousel"|"scrollBox", "content": {"items", "prevItems", "nextItems"}}, {"type":
 * "tabLayout", "content": {"tabBar", "tabSection"}}, {"type": "component", "componentId"} or
 * {"type": "leaf"}), "element" (id to {"type", "mode", "props", "dataMapping": [JMESPath over
 * "$ds" and "$item", the item of the enclosing duplicate list], "events": [action names],
 * "scrollBox": {"itemSize", "itemPerLine", "spaceBetween", "preNextType": "none"|"arrow"}}) and
 * "actions" (as a processor's; "$ap" is the element's action payload).
 */
package com.torlanix.stub

import java.io.File
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class DesignCloudBackend : StubBackend {
    private val name = Regex("[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]+)*")

    override fun handle(request: StubRequest): StubResponse? {
        if (!request.path.startsWith("/dc/")) return null
        val domain = request.headers["x-dc-domain"].orEmpty()
        val app = read(domain, "app.json") ?: return notFound("no app for domain $domain")
        return when (request.path) {
            "/dc/app" -> StubResponse(200, app.toString())
            "/dc/route" -> route(domain, app, request.query["path"].orEmpty())
            "/dc/page" -> page(domain, request.query["id"].orEmpty())
            else -> null
        }
    }

    private fun route(domain: String, app: JsonElement, path: String): StubResponse {
        val route = app.jsonObject["routes"]?.jsonArray?.firstOrNull { it.jsonObject["path"]?.jsonPrimitive?.content == path }
            ?: return notFound("no route $path")
        val pageId = route.jsonObject.getValue("pageId").jsonPrimitive.content
        val body = buildJsonObject {
            put("path", path)
            put("page", buildJsonObject {
                put("id", pageId)
                read(domain, "pages/$pageId.json")?.jsonObject?.get("meta")?.let { put("meta", it) }
            })
        }
        return StubResponse(200, body.toString())
    }

    private fun page(domain: String, pageId: String): StubResponse {
        val page = read(domain, "pages/$pageId.json") ?: return notFound("no page $pageId")
        val components = mutableMapOf<String, JsonElement>()
        val pending = page.jsonObject["component"]?.jsonObject?.keys.orEmpty().toMutableList()
        while (pending.isNotEmpty()) {
            val id = pending.removeAt(0)
            if (id in components) continue
            val component = read(domain, "components/$id.json") ?: continue
            components[id] = component
            component.jsonObject["content"]?.jsonObject?.values?.forEach { node ->
                if (node.jsonObject["type"] == JsonPrimitive("component")) {
                    pending += node.jsonObject.getValue("componentId").jsonPrimitive.content
                }
            }
        }
        return StubResponse(200, JsonObject(mapOf("pageRaw" to page, "components" to JsonObject(components))).toString())
    }

    private fun read(domain: String, file: String): JsonElement? {
        val parts = listOf(domain) + file.removeSuffix(".json").split('/')
        if (parts.any { !name.matches(it) }) return null
        return File("stubs/data/designcloud/$domain/$file").takeIf { it.isFile }?.let { Json.parseToJsonElement(it.readText()) }
    }

    private fun notFound(message: String) = StubResponse(404, JsonObject(mapOf("error" to JsonPrimitive(message))).toString())
}
