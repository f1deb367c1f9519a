/*
 * Fetches the product card that a product card ad points at (by sale page id), caches it, and
 * posts it (or null when there is none) on a LiveData.
 */
package com.torlanix.ads.google.productcard

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.torlanix.core.model.productcard.ProductCardEntity
import com.torlanix.productcard.repo.ProductCardDataSource

import kotlinx.coroutines.launch

class NyGoogleAdProductCardViewModel(
    private val repo: NyGoogleAdProductCardRepo,
) : ViewModel() {
    private val productCard = MutableLiveData<ProductCardEntity?>()

    fun getProductCardLiveData(): LiveData<ProductCardEntity?> = productCard

    fun fetchProductCard(salePageId: Long) {
        viewModelScope.launch {
            val entity = repo.fetchProductCardEntity(salePageId)
            if (entity != null) {
                repo.cacheProductCard(salePageId, entity)
            }
            productCard.value = entity
        }
    }
}

class NyGoogleAdProductCardViewModelFactory(
    private val context: Context,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        NyGoogleAdProductCardViewModel(
            NyGoogleAdProductCardRepo(context.applicationContext, ProductCardDataSource),
        ) as T
}
