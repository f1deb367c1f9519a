/*
 * The store stock result screen: queries the stores holding the product (sku) given in the intent,
 * in the given city, and shows them grouped by city with the notice above, loading more pages as the
 * list is scrolled to its end. A reserve tap records the chosen store on the view model.
 */
package com.torlanix.storestock.result

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.torlanix.storestock.result.view.StoreStockItemsContent

class StoreStockQueryResultActivity : ComponentActivity() {
    private val viewModel: StoreStockQueryResultViewModel by viewModels {
        viewModelFactory { initializer { StoreStockQueryResultViewModel(StoreStockQueryResultRepo()) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val showReservable = intent.getBooleanExtra(EXTRA_SHOW_RESERVABLE, false)
        if (savedInstanceState == null) {
            viewModel.fetchStoreStockResult(
                skuId = intent.getLongExtra(EXTRA_SKU_ID, 0),
                cityId = intent.getIntExtra(EXTRA_CITY_ID, StoreStockQueryResultRepo.ALL_CITIES),
            )
        }
        setContent {
            // The list waits for the first load, so its empty state does not show before it.
            if (!viewModel.loading.value) {
                StoreStockItemsContent(
                    data = viewModel.stockList.value,
                    description = viewModel.message.value,
                    showReservable = showReservable,
                    onItemClick = {},
                    onReserveClick = { storeId, isOversea ->
                        viewModel.storeId = storeId
                        viewModel.isOverSea = isOversea
                    },
                    isLoading = viewModel.loadingMore.value,
                    onLoadMore = viewModel::loadMoreStoreStock,
                )
            }
        }
    }

    companion object {
        const val EXTRA_SKU_ID = "skuId"
        const val EXTRA_CITY_ID = "cityId"
        const val EXTRA_SHOW_RESERVABLE = "showReservable"
    }
}
