/*
 * Stand-in for the shop backend's welcome page part (a StubBackend of BackendStub): the app status,
 * the member (by the login token in "Authorization: Bearer …"), the VIP member data and card, the
 * custom field templates, the VIP member display settings, layout and language, the welcome data
 * and the member's CRM tier, each for the shop in the path (api/shops/{shopId}/…), answered from
 * that shop's entry in stubs/data/shop/welcome.json. An unknown shop or entry is 404; a VIP call
 * without a known member is 401; with no member the CRM tier is 0.
 */
package com.torlanix.stub

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class WelcomeBackend(data: String = BackendStub.readData("shop/welcome.json")) : StubBackend {
    private val shops = JsonParser.parseString(data).asJsonObject["shops"].asJsonObject

    override fun handle(request: StubRequest): StubResponse? {
        val parts = request.path.trim('/').split('/')
        if (parts.size < 4 || parts[0] != "api" || parts[1] != "shops") return null
        val shop = shops[parts[2]]?.asJsonObject ?: return notFound()
        val member = request.headers["authorization"]?.removePrefix("Bearer ")
            ?.let { shop.obj("members")?.get(it)?.asJsonObject }
        val type = request.query["type"].orEmpty()
        return when (parts.drop(3).joinToString("/")) {
            "app-notification" -> answer(
                JsonObject().apply {
                    add("Status", shop["status"])
                    add("OfflineMessage", shop["offlineMessage"] ?: JsonNull.INSTANCE)
                },
            )
            "members/me" -> answer(
                JsonObject().apply {
                    addProperty("IsLoggedIn", member != null)
                    addProperty("IsVipMemberEnabled", member?.has("vipShopMemberCard") == true)
                },
            )
            "vip-member" -> member?.let {
                answer(JsonObject().apply { add("datum", it.deepCopy().apply { remove("memberCardLevel") }) })
            } ?: unauthorized()
            "crm/member-tier" -> answer(
                data(JsonObject().apply { addProperty("MemberCardLevel", member?.get("memberCardLevel")?.asInt ?: 0) }),
            )
            "custom-field-templates" -> shop.obj("templates")?.get(type)?.let { answer(data(it)) } ?: notFound()
            "vip-member/display-settings" -> answer(data(shop.obj("vipMemberDisplay")?.get("settings")))
            "vip-member/display-layout" -> shop.obj("vipMemberDisplay")?.obj("layouts")?.get(type)?.let(::answer) ?: notFound()
            "vip-member/display-language" -> shop.obj("vipMemberDisplay")?.obj("languages")?.get(type)?.let(::answer) ?: notFound()
            "welcome" -> shop["welcome"]?.let(::answer) ?: notFound()
            else -> if (parts.size == 6 && parts[3] == "vip-member" && parts[4] == "cards") {
                if (member == null) unauthorized() else shop.obj("vipCards")?.get(parts[5])?.let(::answer) ?: notFound()
            } else {
                null
            }
        }
    }

    private fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun data(value: JsonElement?) = JsonObject().apply { add("Data", value ?: JsonNull.INSTANCE) }

    private fun answer(body: JsonElement) = StubResponse(200, body.toString())

    private fun notFound() = StubResponse(404, """{"error":"not found"}""")

    private fun unauthorized() = StubResponse(401, """{"error":"not logged in"}""")
}
