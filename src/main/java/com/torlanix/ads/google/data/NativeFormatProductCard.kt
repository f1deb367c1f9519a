/*
 * The assets of a product card custom-format ad: the shop it is for (formatType) and the sale page
 * whose card it shows.
 */
package com.torlanix.ads.google.data

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

data class NativeFormatProductCard(
    val formatType: Int?,
    val salePageId: Long?,
) {
    companion object {
        const val ASSET_FORMAT_TYPE = "FormatType"
        const val ASSET_SALE_PAGE_ID = "SalePageId"

        fun from(ad: NativeCustomFormatAd): NativeFormatProductCard = NativeFormatProductCard(
            formatType = ad.getText(ASSET_FORMAT_TYPE)?.toString()?.toIntOrNull(),
            salePageId = ad.getText(ASSET_SALE_PAGE_ID)?.toString()?.toLongOrNull(),
        )
    }
}
