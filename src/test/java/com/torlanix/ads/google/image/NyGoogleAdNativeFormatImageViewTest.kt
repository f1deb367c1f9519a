/*
 * Tests the native-format image ad view against the in-process AdInventory fake, with ads enabled
 * for shop 1 before each test. Each test registers at most one ad under a fixed unit and format,
 * places a fresh view in a ComponentActivity so that it has a width, and loads it. Results arrive
 * through main-looper posts, so assertions on the view follow ShadowLooper.idleMainLooper. The
 * inventory's requestCount shows how many loads actually reached it, and the ad object records
 * impressions and clicks.
 */
package com.torlanix.ads.google.image

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import androidx.activity.ComponentActivity
import com.google.android.gms.ads.AdInventory
import com.torlanix.ads.google.data.GoogleAdLoadingStatus.State
import com.torlanix.ads.google.data.NativeFormatImage
import com.torlanix.ads.google.data.NyGoogleAdItem
import com.torlanix.core.global.config.NyConfigV2
import com.torlanix.module.promotion.ui.v3.PromotionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NyGoogleAdNativeFormatImageViewTest {
    private val item = NyGoogleAdItem(unitId = "/shop/home_banner", formatId = "image-format")
    /**
     * JUnit creates a new test-class instance for each test, so each test gets its own Activity.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * AdInventory and NyConfigV2 are static, so they are reset here to keep one test's ads and
     * flags from leaking into the next.
     */
    @Before fun setUp() {
        AdInventory.clear()
        NyConfigV2.shopId = 1
        NyConfigV2.googleAdManagerEnabled = true
    }

    /**
     * The shop id goes into the format-type asset, and the returned ad is kept so its
     * impressionCount and clickedAssets can be checked.
     */
    private fun putAd(shopId: Int) = AdInventory.add(
        item.unitId,
        item.formatId,
        texts = mapOf(NativeFormatImage.ASSET_FORMAT_TYPE to "$shopId", NativeFormatImage.ASSET_CLICK_URL to "torlanix://promotion"),
        images = mapOf(NativeFormatImage.ASSET_IMAGE to BitmapDrawable(activity.resources, Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888))),
    )

    private fun placeView() = NyGoogleAdNativeFormatImageView(activity).also {
        activity.setContentView(it)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // laid out, so it has its width
    }

    private fun NyGoogleAdNativeFormatImageView.load() {
        loadAd(item, contentType = "banner", viewType = "home")
    }

    @Test fun adOfThisShopShowsSizedImageAndATapTracksNavigatesAndReportsTheClick() {
        val ad = putAd(shopId = 1)
        val view = placeView()
        val states = mutableListOf<State>()
        // observeForever needs no lifecycle owner, so every posted state is recorded in order.
        view.adLoadingStatus.observeForever { states += it.state }

        view.load()
        ShadowLooper.idleMainLooper()
        val image = view.getChildAt(0) as ImageView
        assertTrue(view.measuredWidth > 0)
        assertEquals(view.measuredWidth, image.layoutParams.width)
        // The height keeps the 600x300 image's 2:1 ratio; for example, a width of 720 gives 720 *
        // 300 / 600 = 360.
        assertEquals(view.measuredWidth * 300 / 600, image.layoutParams.height)
        assertEquals(listOf(State.Loading, State.Loaded), states)
        assertEquals(1, ad.impressionCount)

        // The click must open the Activity behind the click URL, report the click with an empty
        // asset name, and log the URI and a select_content entry under the Analytics tag.
        image.performClick()
        assertEquals(PromotionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(listOf(""), ad.clickedAssets)
        val analytics = ShadowLog.getLogsForTag("Analytics").map { it.msg }
        assertTrue(analytics.contains("uri torlanix://promotion"))
        assertTrue(analytics.any { it.startsWith("select_content type=banner source=GAM url=torlanix://promotion") })
    }

    @Test fun adOfAnotherShopShowsNothing() {
        putAd(shopId = 2)
        val view = placeView()

        view.load()
        ShadowLooper.idleMainLooper()

        // With a shop id of 2 against a configured shop of 1, the image stays empty and takes no
        // taps.
        val image = view.getChildAt(0) as ImageView
        assertNull(image.drawable)
        assertFalse(image.hasOnClickListeners())
    }

    @Test fun noSecondRequestWhileLoadingOrAfterAnAd() {
        putAd(shopId = 1)
        val view = placeView()

        view.load()
        // The second load comes while the first is still pending, and reloadAd comes after an ad
        // was loaded; neither may send a new request.
        view.load()
        assertEquals(1, AdInventory.requestCount)
        ShadowLooper.idleMainLooper()
        view.reloadAd(item, contentType = "banner", viewType = "home")
        assertEquals(1, AdInventory.requestCount)
    }

    @Test fun aFailedLoadPostsTheFailureAndALaterLoadRequestsAgain() {
        val view = placeView()

        // No ad is registered, so the request fails; a later load must then send a fresh request,
        // which brings the count to 2.
        view.load()
        ShadowLooper.idleMainLooper()
        assertEquals(State.Failed, view.adLoadingStatus.value?.state)
        view.load()
        assertEquals(2, AdInventory.requestCount)
    }

    @Test fun adsDisabledRequestNothing() {
        // With the flag off, load must not reach the inventory at all, even though an ad is
        // registered.
        NyConfigV2.googleAdManagerEnabled = false
        putAd(shopId = 1)
        val view = placeView()

        view.load()
        ShadowLooper.idleMainLooper()

        assertEquals(0, AdInventory.requestCount)
        assertNull((view.getChildAt(0) as ImageView).drawable)
    }
}
