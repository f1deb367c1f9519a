/*
 * The shop backend's answer to a store stock query: one page (or all) of the stores and the total
 * number of stores that match.
 */
package com.torlanix.data.model.storestock

data class StoreStockQueryResult(
    val data: StoreStockQueryData?,
)

data class StoreStockQueryData(
    val stockList: List<StoreStockItemData>?,
    val totalCount: Int?,
)
