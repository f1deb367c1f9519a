/*
 * Shows a Google Ad Manager custom-format native ad as one image, sized to this layout's width,
 * and handles taps on it. loadAd builds an AdLoader for the item's unit and format ids. When the
 * SDK delivers the ad, onAdLoaded stores it in nativeAd, and showImage puts its bitmap into the
 * inner image view, records the ad's impression and posts a resize that sets the height from the
 * bitmap's aspect ratio. A tap sends analytics, navigates to the ad's click URL and reports the
 * click back to the ad. The adLoader and nativeAd fields are shared state that keep a second load
 * from starting while one is in flight or after an ad has arrived, and with ads disabled every
 * load returns at once.
 */
package com.torlanix.ads.google.image

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import com.torlanix.ads.google.NyGoogleAdManagerAdListener
import com.torlanix.ads.google.NyGoogleAdManagerSdkManager
import com.torlanix.ads.google.data.GoogleAdLoadingStatus
import com.torlanix.ads.google.data.NativeFormatImage
import com.torlanix.ads.google.data.NyGoogleAdItem
import com.torlanix.analytics.AnalyticsManager
import com.torlanix.base.modulecontract.NaviClassifierProvider
import com.torlanix.core.global.config.NyConfigV2
import com.torlanix.module.base.R
import com.torlanix.utils.ActivityNavUtils
import com.torlanix.utils.TargetUtils
import com.torlanix.web.NavigatorManagerUtils

class NyGoogleAdNativeFormatImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Child view that holds the ad bitmap; it starts at 0x0 and gets a real size only in
     * resizeImageView.
     */
    private val imageView: AppCompatImageView
    /**
     * Read once at construction, so an existing view keeps the value it was built with.
     */
    private val adsEnabled: Boolean = NyGoogleAdManagerSdkManager.isEnabled()
    /**
     * Null when ads are disabled; then nothing is attached to the loader and adLoadingStatus falls
     * back to an empty LiveData.
     */
    private val adListener: NyGoogleAdManagerAdListener? = if (adsEnabled) {
        NyGoogleAdManagerAdListener()
    } else {
        null
    }
    private var adLoader: AdLoader? = null
    private var nativeAd: NativeCustomFormatAd? = null

    /**
     * With no listener this is a fresh MutableLiveData that nothing sets, so observers never
     * receive a status.
     */
    val adLoadingStatus: LiveData<GoogleAdLoadingStatus> = adListener?.getGoogleAdLoadingStatusLD()
        ?: MutableLiveData()

    init {
        val view = AppCompatImageView(context).apply {
            // Zero size keeps the empty image view from taking space until an ad bitmap is shown
            // and resized.
            layoutParams = LayoutParams(0, 0)
        }
        addView(view)
        imageView = view
    }

    fun loadAd(
        ad: NyGoogleAdItem,
        contentType: String,
        viewType: String
    ) {
        if (!adsEnabled) {
            return
        }
        val adLoader = adLoader
        // A new request starts only if no loader exists or the last one has finished, and only
        // while no ad has been received; once nativeAd is set, later calls do nothing.
        if (adLoader == null || !adLoader.isLoading) {
            if (nativeAd == null) {
                AdLoader.Builder(context, ad.unitId).forCustomFormatAd(
                    /* customFormatId = */ ad.formatId,
                    /* onCustomFormatAdLoadedListener = */ { onAdLoaded(this, contentType, viewType, it) },
                    /* onCustomClickListener = */ { ad, assetName -> onCustomClick(ad, assetName) }
                ).apply {
                    adListener?.let {
                        withAdListener(it)
                        // The listener is attached and given the ad item only when ads are
                        // enabled, since adListener is null otherwise.
                        adListener.setupGoogleAdInfo(ad)
                    }
                }.build().apply {
                    val request = AdManagerAdRequest.Builder().build()
                    loadAd(request)
                    // Stored after the request is sent so that the isLoading check above sees the
                    // request in flight on the next call.
                    this@NyGoogleAdNativeFormatImageView.adLoader = this
                }
            }
        }
    }

    private fun onAdLoaded(
        view: NyGoogleAdNativeFormatImageView,
        contentType: String,
        viewType: String,
        nativeCustomFormatAd: NativeCustomFormatAd
    ) {
        // Holding the ad here stops later loadAd calls and lets the resize and click code read the
        // ad again.
        view.nativeAd = nativeCustomFormatAd
        view.showImage(NativeFormatImage.from(nativeCustomFormatAd), contentType, viewType)
    }

    private fun showImage(
        info: NativeFormatImage,
        contentType: String,
        viewType: String
    ) {
        // The image is shown only when the ad's formatType equals the shop id from NyConfigV2;
        // otherwise the view stays empty and gets no click handler.
        if (info.formatType == NyConfigV2.getShopId()) {
            val drawable = info.imageDrawable
            // Only bitmap drawables are handled; any other drawable type, or a null bitmap, leaves
            // the view unchanged.
            if (drawable is BitmapDrawable) {
                val bitmap = drawable.bitmap ?: return
                imageView.setImageBitmap(bitmap)
                nativeAd?.recordImpression()
                // Resizing is posted because measuredWidth is only known after layout has run.
                postResizeImage()
                imageView.setOnClickListener {
                    onImageClick(this, info, contentType, viewType, it)
                }
            }
        }
    }

    private fun onImageClick(
        view: NyGoogleAdNativeFormatImageView,
        nativeFormatImage: NativeFormatImage,
        contentType: String,
        viewType: String,
        clickedView: View
    ) {
        // track click
        trackClick(nativeFormatImage, contentType, viewType)

        // navigate
        val url = nativeFormatImage.clickUrl
        // Navigation tries an in-app navigator parsed from the URL first, then in-app web
        // navigation for web targets, and finally opens the URL directly.
        val navigator = NaviClassifierProvider.getInstance()?.parse(url)
        if (navigator != null) {
            navigator.navigate(view.context)
        } else if (TargetUtils.isWebTarget(url, false)) {
            // If the context is not a FragmentActivity, null is passed as the activity.
            NavigatorManagerUtils.navigateTo(view.context as? FragmentActivity, url)
        } else {
            ActivityNavUtils.openUrl(view.context, url)
        }

        // triggers a click event.
        view.nativeAd?.performClick("")
    }

    private fun trackClick(
        info: NativeFormatImage,
        contentType: String,
        viewType: String
    ) {
        val analyticsManager = AnalyticsManager.getInstance()
        try {
            // Any exception from parsing or URI tracking is swallowed, so it never stops the
            // select-content event below.
            info.clickUrl?.let {
                Uri.parse(it)?.let {
                    analyticsManager.trackUri(it)
                }
            }
        } catch (ignore: Throwable) {
            // do nothing
        }
        // Sent on every tap with the caller's content and view types, the click URL and the GAM
        // content source string.
        analyticsManager.trackSelectContent(
            contentType,
            null,
            null,
            viewType,
            null,
            null,
            info.clickUrl,
            context.getString(R.string.fa_content_source_gam),
            null
        )
    }

    /**
     * Builds a new item from only the unit and format ids and passes it to loadAd, so the same
     * guards apply: nothing is requested while a load is running or once an ad has been received.
     */
    fun reloadAd(ad: NyGoogleAdItem, contentType: String, viewType: String) {
        loadAd(
            NyGoogleAdItem(
                ad.unitId, ad.formatId
            ), contentType, viewType
        )
    }

    private fun postResizeImage() {
        post {
            resizeImageView(this)
        }
    }

    private fun resizeImageView(view: NyGoogleAdNativeFormatImageView) {
        // Reads the drawable back from the stored ad rather than from the image view, and returns
        // if no ad is held.
        val nativeFormatImage =
            view.nativeAd?.let { NativeFormatImage.from(it) } ?: return
        val drawable = nativeFormatImage.imageDrawable
        if (drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap ?: return
            val width = view.measuredWidth
            // The height keeps the bitmap's aspect ratio at the view's width; for example, a
            // 600x300 bitmap in a 1080-pixel-wide view gets 1080*300/600 = 540 pixels, using
            // integer division.
            val height = (width * bitmap.height) / bitmap.width
            view.imageView.layoutParams = LayoutParams(width, height)
        }
    }

    private fun onCustomClick(
        nativeCustomFormatAd: NativeCustomFormatAd,
        assetName: String
    ) {
    }
}
