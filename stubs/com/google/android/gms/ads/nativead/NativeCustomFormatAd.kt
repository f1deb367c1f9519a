/*
 * Stand-in for the Google Mobile Ads SDK's custom-format native ad: its text and image assets by
 * name, and the click and impression reports, which it keeps so that a caller can see them. A
 * click is handed on to the loader's custom click listener.
 */
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable

class NativeCustomFormatAd internal constructor(
    private val texts: Map<String, String>,
    private val images: Map<String, Drawable>,
) {
    val clickedAssets = mutableListOf<String>()
    var impressionCount = 0
        private set
    internal var onClick: OnCustomClickListener? = null

    fun getText(assetName: String): CharSequence? = texts[assetName]

    fun getImage(assetName: String): Drawable? = images[assetName]

    fun performClick(assetName: String) {
        clickedAssets += assetName
        onClick?.onCustomClick(this, assetName)
    }

    fun recordImpression() {
        impressionCount++
    }

    fun interface OnCustomFormatAdLoadedListener {
        fun onCustomFormatAdLoaded(ad: NativeCustomFormatAd)
    }

    fun interface OnCustomClickListener {
        fun onCustomClick(ad: NativeCustomFormatAd, assetName: String)
    }
}
