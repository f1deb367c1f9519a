/*
 * The app's in-memory cache of product cards, by sale page id, shared by the screens that fetch
 * cards and the card views that show them.
 */
package com.torlanix.productcard.repo

import com.torlanix.core.model.productcard.ProductCardEntity

object ProductCardDataSource {
    private val cards = mutableMapOf<Int, ProductCardEntity>()

    fun put(salePageId: Int, entity: ProductCardEntity) {
        cards[salePageId] = entity
    }

    fun get(salePageId: Int): ProductCardEntity? = cards[salePageId]
}
