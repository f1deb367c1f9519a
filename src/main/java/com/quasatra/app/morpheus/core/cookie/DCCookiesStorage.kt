/*
 * Cookies of the design-cloud API client: DCCookiesStorage is the OkHttp cookie jar, and it keeps
 * the cookies in its storage; DCAcceptAllCookiesStorage keeps every cookie in memory, the newest
 * one of a name, domain and path replacing the older, and hands back those that match a URL and
 * have not expired.
 */
package com.quasatra.app.morpheus.core.cookie

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class DCAcceptAllCookiesStorage {
    private val cookies = mutableListOf<Cookie>()

    @Synchronized
    fun add(newCookies: List<Cookie>) {
        cookies.removeAll { old ->
            newCookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path }
        }
        cookies += newCookies
    }

    @Synchronized
    fun get(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        cookies.removeAll { it.expiresAt < now }
        return cookies.filter { it.matches(url) }
    }
}

class DCCookiesStorage(private val storage: DCAcceptAllCookiesStorage) : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = storage.add(cookies)

    override fun loadForRequest(url: HttpUrl): List<Cookie> = storage.get(url)
}
