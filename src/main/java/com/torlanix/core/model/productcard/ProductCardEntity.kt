/*
 * What a product card shows for one sale page: its name, price and picture.
 */
package com.torlanix.core.model.productcard

data class ProductCardEntity(
    val salePageId: Int,
    val title: String,
    val price: Double,
    val imageUrl: String?,
)
