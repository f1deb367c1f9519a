/*
 * Listens to one ad request and posts its loading status (loading, loaded, failed), together with
 * the requested ad item, on a LiveData.
 */
package com.torlanix.ads.google

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.ads.AdListener
import com.torlanix.ads.google.data.GoogleAdLoadingStatus
import com.torlanix.ads.google.data.NyGoogleAdItem

/**
 * Reports one ad request's progress on a LiveData: setupGoogleAdInfo stores the ad item and posts
 * Loading, then the ad SDK's callbacks post Loaded or Failed, each tagged with that stored item.
 * Call setupGoogleAdInfo before the request starts, or the callbacks post a null item.
 */
class NyGoogleAdManagerAdListener : AdListener() {
    private val googleAdLoadingStatusLD = MutableLiveData<GoogleAdLoadingStatus>()
    private var adItem: NyGoogleAdItem? = null

    fun getGoogleAdLoadingStatusLD(): LiveData<GoogleAdLoadingStatus> = googleAdLoadingStatusLD

    fun setupGoogleAdInfo(adItem: NyGoogleAdItem) {
        this.adItem = adItem
        // postValue lets this run off the main thread, but an observer may see only the latest of
        // several states posted in quick succession.
        googleAdLoadingStatusLD.postValue(GoogleAdLoadingStatus(adItem, GoogleAdLoadingStatus.State.Loading))
    }

    override fun onAdLoaded() {
        googleAdLoadingStatusLD.postValue(GoogleAdLoadingStatus(adItem, GoogleAdLoadingStatus.State.Loaded))
    }

    override fun onAdFailedToLoad(message: String) {
        googleAdLoadingStatusLD.postValue(
            GoogleAdLoadingStatus(adItem, GoogleAdLoadingStatus.State.Failed, errorMessage = message),
        )
    }
}
