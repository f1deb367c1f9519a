/*
 * Page lifecycle events. A page machine hands GetRouteRelatedConfigDone to the
 * InfraLifecycleAction hooks once its route config has been fetched; Refetch names the event that
 * makes a page machine fetch again when it is published on the machine's default channel.
 */
package com.quasatra.app.morpheus.model

import kotlinx.serialization.Serializable

sealed class PageEvent {
    data class GetRouteRelatedConfigDone(val data: RouteRelatedConfig?) : PageEvent()

    object Refetch {
        const val type = "REFETCH"
    }
}

/** The design-cloud API's answer for a route: the page it shows and that page's meta. */
@Serializable
data class RouteRelatedConfig(
    val path: String,
    val page: RoutePage? = null,
)

@Serializable
data class RoutePage(
    val id: String,
    val meta: PageMeta? = null,
)

@Serializable
data class PageMeta(
    val title: String? = null,
    val description: String? = null,
)
