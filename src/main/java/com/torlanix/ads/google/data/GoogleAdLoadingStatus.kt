/*
 * Where one ad request stands, for the ad item it asked for; a failure carries the SDK's message.
 */
package com.torlanix.ads.google.data

data class GoogleAdLoadingStatus(
    val adItem: NyGoogleAdItem?,
    val state: State,
    val errorMessage: String? = null,
) {
    enum class State { Loading, Loaded, Failed }
}
