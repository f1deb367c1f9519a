/*
 * Where the design-cloud API is: the server type (it picks AppGlobal.getHostList) and the base
 * URL that InfraService calls, a setting that tests and starts point at the stand-in. AppConfig is
 * the API's app config: the app's routes and its home page path.
 */
package com.quasatra.app.morpheus.model

import com.quasatra.app.morpheus.ServerType
import kotlinx.serialization.Serializable

class ServerConfig(
    val serverType: ServerType,
    val baseUrl: String,
)

@Serializable
data class AppConfig(
    val id: String,
    val name: String = "",
    val homePagePath: String,
    val routes: List<RouteRaw> = emptyList(),
)

@Serializable
data class RouteRaw(
    val path: String,
    val title: String? = null,
)
