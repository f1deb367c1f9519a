/*
 * The design-cloud API client (OkHttp). Every request carries the app's domain and app version,
 * fixed when the client is built (refreshHttpClient builds it again after either changes), the
 * current language, and the app's cookies. It fetches the app config (GET dc/app), a route's
 * config (GET dc/route?path=…, null when no route matches) and a page's config
 * (GET dc/page?id=…) from ServerConfig.baseUrl.
 */
package com.quasatra.app.morpheus.core.infraservice

import com.quasatra.app.morpheus.core.AppGlobal
import com.quasatra.app.morpheus.machine.infra.page.PageConfig
import com.quasatra.app.morpheus.model.AppConfig
import com.quasatra.app.morpheus.model.RouteRelatedConfig
import com.quasatra.app.morpheus.model.ServerConfig
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

internal val dcJson = Json { ignoreUnknownKeys = true }

class InfraService(
    private val appGlobal: AppGlobal,
    private val serverConfig: ServerConfig,
) {
    internal var networkChecker: () -> Boolean = { true }

    @Volatile
    private var client: OkHttpClient = buildClient()

    fun refreshHttpClient() {
        client = buildClient()
    }

    private fun buildClient(): OkHttpClient {
        val domain = appGlobal.getCurrentDomain()
        val version = appGlobal.ecAppVersion
        return OkHttpClient.Builder()
            .cookieJar(appGlobal.cookiesStorage)
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("X-DC-Domain", domain)
                        .header("X-DC-App-Version", version)
                        .header("Accept-Language", appGlobal.appPreferences.language)
                        .build()
                )
            }
            .build()
    }

    internal suspend fun fetchAppConfig(): AppConfig =
        dcJson.decodeFromString(get("dc/app") ?: throw IOException("no app config for ${appGlobal.getCurrentDomain()}"))

    internal suspend fun fetchRouteConfig(path: String): RouteRelatedConfig? =
        get("dc/route", "path" to path)?.let { dcJson.decodeFromString(it) }

    internal suspend fun fetchPageConfig(pageId: String): PageConfig =
        dcJson.decodeFromString(get("dc/page", "id" to pageId) ?: throw IOException("no page $pageId"))

    /** The body, or null for 404; throws on other failures. */
    private suspend fun get(path: String, vararg query: Pair<String, String>): String? = withContext(Dispatchers.IO) {
        if (!networkChecker()) throw IOException("network unavailable")
        val url = serverConfig.baseUrl.toHttpUrl().newBuilder().addPathSegments(path).apply {
            query.forEach { (name, value) -> addQueryParameter(name, value) }
        }.build()
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            when {
                response.code == 404 -> null
                !response.isSuccessful -> throw IOException("HTTP ${response.code} for $path")
                else -> response.body!!.string()
            }
        }
    }
}
