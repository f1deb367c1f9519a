/*
 * Fetches one product card by sale page id through a GraphQL query scoped to the current shop, and
 * stores cards in the product card data source.
 */
package com.torlanix.ads.google.productcard

import android.content.Context

import com.apollographql.apollo.api.Optional
import com.torlanix.base.api.GraphQLApiClient
import com.torlanix.category.productcardcomponent.toProductCardEntity
import com.torlanix.core.global.config.NyConfigV2
import com.torlanix.core.model.productcard.ProductCardEntity
import com.torlanix.graphql.api.Android_getSalePageListByIdQuery
import com.torlanix.productcard.repo.ProductCardDataSource

class NyGoogleAdProductCardRepo(
    private val context: Context,
    private val dataSource: ProductCardDataSource
) {
    private val config = NyConfigV2

    /**
     * Returns null when the response has errors, no data or an empty list; otherwise the first
     * sale page is converted to the SalePage model and then to a ProductCardEntity.
     */
    suspend fun fetchProductCardEntity(salePageId: Long): ProductCardEntity? {
        return GraphQLApiClient.execute(
            Android_getSalePageListByIdQuery(
                applicationId = config.getShopId(),
                salePageIds = Optional.Present(listOf(salePageId.toInt())),
                isBffVersion = Optional.Present(false)
            )
        ).let { response ->
            if (response.errors.isNullOrEmpty()) {
                response.data?.salePageList
                    ?.getOrNull(0)?.salePage
                    ?.let {
                        val salePage =
                            com.torlanix.data.bffmodel.shopcategory.SalePage(it)
                        toProductCardEntity(salePage)
                    }
            } else {
                null
            }
        }
    }

    fun cacheProductCard(key: Long, entity: ProductCardEntity) {
        // The data source is keyed by Int, so the Long key is narrowed with toInt, as the id is in
        // the query.
        dataSource.put(key.toInt(), entity)
    }
}
