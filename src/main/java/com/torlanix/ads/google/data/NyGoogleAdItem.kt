/*
 * One ad slot to request: the Ad Manager unit id and the custom format id.
 */
package com.torlanix.ads.google.data

data class NyGoogleAdItem(
    val unitId: String,
    val formatId: String,
)
