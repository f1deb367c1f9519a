/*
 * Stand-in for the Google Mobile Ads SDK's ad request: the app builds an empty one and passes it on.
 */
package com.google.android.gms.ads.admanager

class AdManagerAdRequest private constructor() {
    class Builder {
        fun build(): AdManagerAdRequest = AdManagerAdRequest()
    }
}
