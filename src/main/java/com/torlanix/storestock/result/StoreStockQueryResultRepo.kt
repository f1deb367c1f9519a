/*
 * Asks the shop backend (at ServerSettings.shopApiBaseUrl) for the store stock notice and for the
 * stores that hold a product: in one city, in all cities (cityId -99), or one page of them.
 */
package com.torlanix.storestock.result

import com.torlanix.base.retrofit.shopApi
import com.torlanix.data.model.storestock.StoreStockQueryResult
import retrofit2.http.GET
import retrofit2.http.Query

class StoreStockQueryResultRepo {
    private val api = shopApi<StoreStockApi>()

    suspend fun getStoreStockNotice(): String = api.getNotice().data.orEmpty()

    suspend fun getStoreStock(skuId: Long, cityId: Int): StoreStockQueryResult =
        api.getStock(skuId = skuId, cityId = cityId, startIndex = null, count = null)

    suspend fun getStoreStockInAllCities(skuId: Long): StoreStockQueryResult = getStoreStock(skuId, ALL_CITIES)

    suspend fun getStoreStockWithPage(skuId: Long, startIndex: Int, limit: Int): StoreStockQueryResult =
        api.getStock(skuId = skuId, cityId = null, startIndex = startIndex, count = limit)

    companion object {
        const val ALL_CITIES = -99
    }
}

internal class StoreStockNotice(val data: String?)

internal interface StoreStockApi {
    @GET("api/storestock/notice")
    suspend fun getNotice(): StoreStockNotice

    @GET("api/storestock/stock")
    suspend fun getStock(
        @Query("skuId") skuId: Long,
        @Query("cityId") cityId: Int?,
        @Query("startIndex") startIndex: Int?,
        @Query("count") count: Int?,
    ): StoreStockQueryResult
}
