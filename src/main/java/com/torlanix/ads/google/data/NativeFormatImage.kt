/*
 * The assets of an image custom-format ad: the shop it is for (formatType), its image and the URL
 * that a tap opens.
 */
package com.torlanix.ads.google.data

import android.graphics.drawable.Drawable

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

data class NativeFormatImage(
    val formatType: Int?,
    val imageDrawable: Drawable?,
    val clickUrl: String?,
) {
    companion object {
        const val ASSET_FORMAT_TYPE = "FormatType"
        const val ASSET_IMAGE = "Image"
        const val ASSET_CLICK_URL = "ClickUrl"

        fun from(ad: NativeCustomFormatAd): NativeFormatImage = NativeFormatImage(
            formatType = ad.getText(ASSET_FORMAT_TYPE)?.toString()?.toIntOrNull(),
            imageDrawable = ad.getImage(ASSET_IMAGE),
            clickUrl = ad.getText(ASSET_CLICK_URL)?.toString(),
        )
    }
}
