/*
 * Stand-in for the Google Mobile Ads SDK's AdListener: the two load results that AdLoader reports.
 */
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(message: String) {}
}
