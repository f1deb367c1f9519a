/*
 * Stand-in for the Google Mobile Ads SDK's AdLoader (the SDK is not served here), with only the
 * members the app calls. loadAd looks up the unit id and custom format id in AdInventory; on the
 * next turn of the main looper it hands a found ad to the format's loaded listener and reports
 * onAdLoaded, or reports onAdFailedToLoad when nothing matches. isLoading is true in between.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

class AdLoader private constructor(
    private val adUnitId: String,
    private val customFormatId: String?,
    private val onLoaded: NativeCustomFormatAd.OnCustomFormatAdLoadedListener?,
    private val onClick: NativeCustomFormatAd.OnCustomClickListener?,
    private val adListener: AdListener?,
) {
    var isLoading = false
        private set

    fun loadAd(request: AdManagerAdRequest) {
        isLoading = true
        val ad = customFormatId?.let { AdInventory.request(adUnitId, it) }
        Handler(Looper.getMainLooper()).post {
            isLoading = false
            if (ad == null) {
                adListener?.onAdFailedToLoad("no ad for unit $adUnitId, format $customFormatId")
            } else {
                ad.onClick = onClick
                onLoaded?.onCustomFormatAdLoaded(ad)
                adListener?.onAdLoaded()
            }
        }
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var customFormatId: String? = null
        private var onLoaded: NativeCustomFormatAd.OnCustomFormatAdLoadedListener? = null
        private var onClick: NativeCustomFormatAd.OnCustomClickListener? = null
        private var adListener: AdListener? = null

        fun forCustomFormatAd(
            customFormatId: String,
            onCustomFormatAdLoadedListener: NativeCustomFormatAd.OnCustomFormatAdLoadedListener,
            onCustomClickListener: NativeCustomFormatAd.OnCustomClickListener?,
        ): Builder = apply {
            this.customFormatId = customFormatId
            onLoaded = onCustomFormatAdLoadedListener
            onClick = onCustomClickListener
        }

        fun withAdListener(listener: AdListener): Builder = apply { adListener = listener }

        fun build(): AdLoader = AdLoader(adUnitId, customFormatId, onLoaded, onClick, adListener)
    }
}
