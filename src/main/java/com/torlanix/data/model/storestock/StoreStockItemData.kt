/*
 * One store's stock of a product, as the shop backend lists it for the store stock screen.
 */
package com.torlanix.data.model.storestock

data class StoreStockItemData(
    val cityName: String?,
    val storeId: Int,
    val storeName: String,
    val stockState: String,
    val isReservable: Boolean,
    val isOversea: Boolean,
)
