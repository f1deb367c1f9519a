/*
 * Holds the product card that one card view shows, read from the product card cache by sale page
 * id; reset clears it before a new card is bound.
 */
package com.torlanix.productcard.viewmodel

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.torlanix.core.model.productcard.ProductCardEntity
import com.torlanix.productcard.repo.ProductCardDataSource

class ProductCardViewModel(
    private val dataSource: ProductCardDataSource,
) : ViewModel() {
    private val productCard = MutableLiveData<ProductCardEntity?>()

    fun getProductCardLiveData(): LiveData<ProductCardEntity?> = productCard

    fun loadProductCard(salePageId: Int) {
        productCard.value = dataSource.get(salePageId)
    }

    fun reset() {
        productCard.value = null
    }
}

class ProductCardViewModelFactory(
    context: Context,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ProductCardViewModel(ProductCardDataSource) as T
}
