/*
 * Short links for sharing: the shop backend (at ServerSettings.shopApiBaseUrl) makes a short URL
 * that leads to the given long one.
 */
package com.torlanix.base.cpdl

import com.torlanix.base.retrofit.shopApi
import retrofit2.http.Body
import retrofit2.http.POST

class DynamicLinkParameters(val url: String)

object DynamicLinkUtils {
    suspend fun createShortLink(parameters: DynamicLinkParameters): String =
        shopApi<ShortLinkApi>()
            .createShortLink(ShortLinkRequest(parameters.url))
            .shortUrl
}

internal class ShortLinkRequest(val url: String)

internal class ShortLinkResponse(val shortUrl: String)

internal interface ShortLinkApi {
    @POST("api/short-links")
    suspend fun createShortLink(@Body request: ShortLinkRequest): ShortLinkResponse
}
