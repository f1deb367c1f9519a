/*
 * Part of the Google Mobile Ads stand-in (not an SDK class): the in-memory ad inventory that the
 * starts and tests fill. Each unit id + custom format id holds one custom-format ad (text assets
 * and image assets); AdLoader asks it for every request and it counts the requests it gets.
 */
package com.google.android.gms.ads

import android.graphics.drawable.Drawable

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

object AdInventory {
    private val ads = mutableMapOf<Pair<String, String>, NativeCustomFormatAd>()

    var requestCount = 0
        private set

    /** Puts an ad on the inventory and returns it, so the caller can see its clicks and impressions. */
    fun add(
        adUnitId: String,
        customFormatId: String,
        texts: Map<String, String>,
        images: Map<String, Drawable> = emptyMap(),
    ): NativeCustomFormatAd = NativeCustomFormatAd(texts, images).also {
        ads[adUnitId to customFormatId] = it
    }

    fun clear() {
        ads.clear()
        requestCount = 0
    }

    internal fun request(adUnitId: String, customFormatId: String): NativeCustomFormatAd? {
        requestCount++
        return ads[adUnitId to customFormatId]
    }
}
