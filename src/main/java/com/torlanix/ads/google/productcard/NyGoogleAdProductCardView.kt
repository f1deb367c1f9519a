/*
 * The product card inside a product card ad: a picture area, the product's name and its price.
 * bindProductCard shows the card that the product card view model reads from the cache for the
 * sale page id; resetView clears what an earlier card left. The picture area is a plain
 * placeholder: the app has no image loader, so the card's picture URL is not fetched.
 */
package com.torlanix.ads.google.productcard

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import com.torlanix.core.model.productcard.ProductCardEntity
import com.torlanix.core.ui.UnitConverter
import com.torlanix.productcard.viewmodel.ProductCardViewModel
import com.torlanix.productcard.viewmodel.ProductCardViewModelFactory

import java.text.NumberFormat

class NyGoogleAdProductCardView(context: Context) : LinearLayout(context) {
    private val imageView = ImageView(context).apply {
        setImageDrawable(ColorDrawable(Color.LTGRAY))
        scaleType = ImageView.ScaleType.FIT_XY
    }
    private val nameView = TextView(context).apply { setTextColor(Color.BLACK) }
    private val priceView = TextView(context).apply { setTextColor(Color.DKGRAY) }
    private val cardObserver = Observer<ProductCardEntity?> { showCard(it) }
    private var cardLiveData: LiveData<ProductCardEntity?>? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)
        val imageHeight = UnitConverter.dpToPx(120f, context.resources.displayMetrics)
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, imageHeight))
        addView(nameView)
        addView(priceView)
    }

    fun resetView() {
        cardLiveData?.removeObserver(cardObserver)
        cardLiveData = null
        showCard(null)
    }

    fun bindProductCard(viewModelOwner: ViewModelStoreOwner, lifecycleOwner: LifecycleOwner, salePageId: Int) {
        val viewModel = ViewModelProvider(viewModelOwner, ProductCardViewModelFactory(context))[ProductCardViewModel::class.java]
        cardLiveData = viewModel.getProductCardLiveData().also { it.observe(lifecycleOwner, cardObserver) }
        viewModel.loadProductCard(salePageId)
    }

    private fun showCard(card: ProductCardEntity?) {
        nameView.text = card?.title
        priceView.text = card?.let { NumberFormat.getInstance().format(it.price) }
        imageView.contentDescription = card?.title
    }
}
