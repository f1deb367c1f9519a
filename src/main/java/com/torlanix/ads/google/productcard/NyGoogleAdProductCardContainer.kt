/*
 * Shows a product card for a Google Ad Manager custom-format native ad and fetches the card data
 * from the shop's own backend. Callers must call bindOwners before loadAd, because both view
 * models and the LiveData observer depend on the owners. loadAd requests the ad and at the same
 * time starts observing the ad view model's product card LiveData. When the ad arrives, onAdLoaded
 * asks that view model to fetch the card for the ad's sale page id, and each non-null card posted
 * back binds the inner card view, makes it visible and records an impression. A tap on the card
 * reports the click to the ad and passes the parsed ad and the card to onAdClick, while adLoader
 * and nativeAd keep a second request from starting during or after a load.
 */
package com.torlanix.ads.google.productcard

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import com.torlanix.ads.google.NyGoogleAdManagerAdListener
import com.torlanix.ads.google.NyGoogleAdManagerSdkManager
import com.torlanix.ads.google.data.NativeFormatProductCard
import com.torlanix.ads.google.data.NyGoogleAdItem
import com.torlanix.core.global.config.NyConfigV2
import com.torlanix.core.model.productcard.ProductCardEntity
import com.torlanix.core.ui.UnitConverter
import com.torlanix.productcard.viewmodel.ProductCardViewModel
import com.torlanix.productcard.viewmodel.ProductCardViewModelFactory

class NyGoogleAdProductCardContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Inner card view, kept GONE until onProductCardChanged receives a non-null card.
     */
    private val cardView = NyGoogleAdProductCardView(context)
    private var viewModelOwner: ViewModelStoreOwner? = null
    private var lifecycleOwner: LifecycleOwner? = null
    private val adsEnabled: Boolean = NyGoogleAdManagerSdkManager.isEnabled()
    private val adListener: NyGoogleAdManagerAdListener? =
        if (adsEnabled) {
            NyGoogleAdManagerAdListener()
        } else {
            null
        }
    private var adLoader: AdLoader? = null
    private var nativeAd: NativeCustomFormatAd? = null
    /**
     * Set by the host to react to a card tap; it receives the ad fields parsed again from the held
     * ad, together with the shown card.
     */
    var onAdClick: ((NativeFormatProductCard, ProductCardEntity) -> Unit)? = null

    /**
     * Created on first use; if viewModelOwner is still null at that point, the lazy caches null
     * and never retries, which is why the owners must be bound first.
     */
    private val productCardViewModelLazy = lazy {
        createProductCardViewModel(this, context)
    }

    private val adCardViewModelLazy = lazy {
        createAdCardViewModel(this, context)
    }

    private val adCardViewModel: NyGoogleAdProductCardViewModel?
        get() = adCardViewModelLazy.value

    private val productCardViewModel: ProductCardViewModel?
        get() = productCardViewModelLazy.value

    init {
        cardView.visibility = GONE
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        // Margins of 16dp at the sides and 12dp at the top and bottom around the card, converted
        // to pixels for the current display.
        params.setMargins(
            UnitConverter.dpToPx(16f, context.resources.displayMetrics),
            UnitConverter.dpToPx(12f, context.resources.displayMetrics),
            UnitConverter.dpToPx(16f, context.resources.displayMetrics),
            UnitConverter.dpToPx(12f, context.resources.displayMetrics)
        )
        addView(cardView, params)
    }

    /**
     * Set view model owner and life cycle owner, before bind ad.
     */
    fun bindOwners(viewModelOwner: ViewModelStoreOwner?, lifecycleOwner: LifecycleOwner?) {
        this.viewModelOwner = viewModelOwner
        this.lifecycleOwner = lifecycleOwner
    }

    private fun createProductCardViewModel(view: NyGoogleAdProductCardContainer, context: Context): ProductCardViewModel? {
        return view.viewModelOwner?.let { nonNullOwner ->
            ViewModelProvider(nonNullOwner, ProductCardViewModelFactory(context))[ProductCardViewModel::class.java]
        }
    }

    private fun createAdCardViewModel(
        view: NyGoogleAdProductCardContainer,
        context: Context
    ): NyGoogleAdProductCardViewModel? {
        return view.viewModelOwner?.let { nonNullOwner ->
            ViewModelProvider(
                nonNullOwner,
                NyGoogleAdProductCardViewModelFactory(context)
            )[NyGoogleAdProductCardViewModel::class.java]
        }
    }

    fun loadAd(ad: NyGoogleAdItem) {
        if (!adsEnabled) {
            return
        }
        val adLoader = adLoader
        // A request starts only when no loader is running and no ad has been received, so repeated
        // calls after a successful load do nothing.
        if (adLoader == null || !adLoader.isLoading) {
            if (nativeAd == null) {
                AdLoader.Builder(context, ad.unitId)
                    .forCustomFormatAd(
                        /* customFormatId = */ ad.formatId,
                        /* onCustomFormatAdLoadedListener = */ { this.onAdLoaded(this, it) },
                        /* onCustomClickListener = */ { ad, assetName -> onCustomClick(ad, assetName) }
                    ).apply {
                        adListener?.let {
                            withAdListener(it)
                            adListener.setupGoogleAdInfo(ad)
                        }
                    }.build().apply {
                        val request = AdManagerAdRequest.Builder().build()
                        loadAd(request)
                        // Stored after the request is sent so that the isLoading check above sees
                        // it on the next call.
                        this@NyGoogleAdProductCardContainer.adLoader = this
                        // The observer is registered with the first request only (adLoader here is
                        // the local read above, null before any request), when both owners are
                        // bound, and it is tied to lifecycleOwner, so card updates stop when that
                        // lifecycle ends.
                        if (adLoader == null) viewModelOwner?.let { nonNullViewModelOwner ->
                            lifecycleOwner?.let { nonNullLifecycleOwner ->
                                adCardViewModel?.getProductCardLiveData()
                                    ?.observe(nonNullLifecycleOwner) { productCardEntity ->
                                        onProductCardChanged(
                                            this@NyGoogleAdProductCardContainer,
                                            nonNullViewModelOwner,
                                            nonNullLifecycleOwner,
                                            productCardEntity
                                        )
                                    }
                            }
                        }
                    }
            }
        }
    }

    private fun onAdLoaded(
        view: NyGoogleAdProductCardContainer,
        nativeCustomFormatAd: NativeCustomFormatAd
    ) {
        view.nativeAd = nativeCustomFormatAd
        val nativeFormatProductCard = NativeFormatProductCard.from(nativeCustomFormatAd)

        // Only ads whose formatType equals the shop id trigger a fetch; other ads, or ads without
        // a sale page id, leave the card hidden.
        if (nativeFormatProductCard.formatType == NyConfigV2.getShopId()) {
            val salePageId = nativeFormatProductCard.salePageId
            if (salePageId != null) {
                // The result arrives through the product card LiveData observed in loadAd, not
                // through a return value.
                adCardViewModel?.fetchProductCard(salePageId)
            }
        }
    }

    private fun onCustomClick(
        nativeCustomFormatAd: NativeCustomFormatAd,
        assetName: String
    ) {
    }

    private fun onProductCardChanged(
        view: NyGoogleAdProductCardContainer,
        viewModelOwner: ViewModelStoreOwner,
        lifecycleOwner: LifecycleOwner,
        productCardEntity: ProductCardEntity?
    ) {
        // A null card is ignored, so the card view keeps whatever state it had before.
        if (productCardEntity != null) {
            view.cardView.visibility = VISIBLE
            // The product card view model and the card view are reset before binding, so state
            // from an earlier card does not carry over.
            view.productCardViewModel?.reset()
            view.cardView.resetView()
            view.cardView.bindProductCard(viewModelOwner, lifecycleOwner, productCardEntity.salePageId)
            view.cardView.setOnClickListener {
                onContainerClick(this, productCardEntity, it)
            }
            // The impression is recorded each time a non-null card is shown, not when the ad
            // itself loads.
            view.nativeAd?.recordImpression()
        }
    }

    private fun onContainerClick(
        view: NyGoogleAdProductCardContainer,
        productCardEntity: ProductCardEntity,
        v: View
    ) {
        // Does nothing if no ad is held; otherwise the click is reported to the ad before
        // onAdClick is called.
        view.nativeAd?.let { ad ->
            ad.performClick("")
            val nativeFormatProductCard = NativeFormatProductCard.from(ad)
            view.onAdClick?.invoke(nativeFormatProductCard, productCardEntity)
        }
    }
}
