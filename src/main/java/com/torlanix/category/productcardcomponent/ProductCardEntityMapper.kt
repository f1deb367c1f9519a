/*
 * Turns a sale page into the product card that shows it; a sale page without a name or a price
 * makes no card.
 */
package com.torlanix.category.productcardcomponent

import com.torlanix.core.model.productcard.ProductCardEntity
import com.torlanix.data.bffmodel.shopcategory.SalePage

fun toProductCardEntity(salePage: SalePage): ProductCardEntity? {
    val title = salePage.title ?: return null
    val price = salePage.price ?: return null
    return ProductCardEntity(
        salePageId = salePage.id,
        title = title,
        price = price,
        imageUrl = salePage.picUrl,
    )
}
