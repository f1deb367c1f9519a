/*
 * Checks how the Ad Manager product card container turns an ad from the in-memory AdInventory into
 * a shown card. It reads the shop id and sale page id from the ad's text assets, fetches that sale
 * page over HTTP from the local backend, caches it in ProductCardDataSource, counts one impression
 * and reports taps through onAdClick. Each test places an ad with putAd, then loadCard attaches a
 * fresh container and calls loadAd, and shows polls until the card is visible. setUp empties the
 * inventory and sets shop 1 with Ad Manager on before every test.
 */
package com.torlanix.ads.google.productcard

import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.google.android.gms.ads.AdInventory
import com.torlanix.ads.google.data.NativeFormatProductCard
import com.torlanix.ads.google.data.NyGoogleAdItem
import com.torlanix.core.global.config.NyConfigV2
import com.torlanix.core.global.config.ServerSettings
import com.torlanix.core.model.productcard.ProductCardEntity
import com.torlanix.productcard.repo.ProductCardDataSource
import com.torlanix.stub.BackendStub
import com.torlanix.stub.SalePageBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NyGoogleAdProductCardContainerTest {
    /**
     * putAd stores the ad and loadAd asks for it under this item's unit and format ids, so both
     * sides use the same pair.
     */
    private val item = NyGoogleAdItem(unitId = "/shop/home_card", formatId = "card-format")
    /**
     * Started when each test instance is built and closed in tearDown.
     */
    private val backend = BackendStub(listOf(SalePageBackend())).start()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Before fun setUp() {
        // Without this, an ad placed by an earlier test would still be found by loadAd.
        AdInventory.clear()
        NyConfigV2.shopId = 1
        NyConfigV2.googleAdManagerEnabled = true
        ServerSettings.shopApiBaseUrl = backend.baseUrl
    }

    @After fun tearDown() = backend.close()

    /**
     * Returns the inventory entry, whose impressionCount and clickedAssets the tests read. The
     * shop id goes into the format-type asset, so shopId 2 makes an ad of a shop other than the
     * configured 1.
     */
    private fun putAd(shopId: Int, salePageId: Int) = AdInventory.add(
        item.unitId,
        item.formatId,
        texts = mapOf(
            NativeFormatProductCard.ASSET_FORMAT_TYPE to "$shopId",
            NativeFormatProductCard.ASSET_SALE_PAGE_ID to "$salePageId",
        ),
    )

    /**
     * Every test uses this order: the container joins the activity's content, gets the activity as
     * both owners, then loads. The card view is read as its first child right after loadAd.
     */
    private fun loadCard(container: NyGoogleAdProductCardContainer): NyGoogleAdProductCardView {
        activity.setContentView(container)
        container.bindOwners(activity, activity)
        container.loadAd(item)
        return container.getChildAt(0) as NyGoogleAdProductCardView
    }

    /** Runs the main looper until the card shows (the fetch goes over HTTP) or a few seconds pass. */
    private fun shows(card: View): Boolean {
        // 60 rounds of 50 ms give about 3 seconds. Idling runs the main-thread work that the
        // finished fetch posted.
        repeat(60) {
            ShadowLooper.idleMainLooper()
            if (card.visibility == View.VISIBLE) return true
            Thread.sleep(50)
        }
        return false
    }

    @Test fun adOfThisShopFetchesCachesAndShowsTheCardAndATapReportsIt() {
        val ad = putAd(shopId = 1, salePageId = 1002)
        val container = NyGoogleAdProductCardContainer(activity)
        var clicked: Pair<NativeFormatProductCard, ProductCardEntity>? = null
        container.onAdClick = { adFields, card -> clicked = adFields to card }

        val card = loadCard(container)

        assertTrue(shows(card))
        assertEquals("Canvas tote bag", (card.getChildAt(1) as TextView).text.toString())
        assertEquals("590", (card.getChildAt(2) as TextView).text.toString())
        assertEquals("Canvas tote bag", ProductCardDataSource.get(1002)?.title)
        assertEquals(1, ad.impressionCount)

        card.performClick()
        assertEquals(listOf(""), ad.clickedAssets)
        assertEquals(NativeFormatProductCard(formatType = 1, salePageId = 1002L), clicked?.first)
        assertEquals(1002, clicked?.second?.salePageId)
    }

    @Test fun aLoadAfterAFailedOneShowsTheCardOnce() {
        val container = NyGoogleAdProductCardContainer(activity)
        val card = loadCard(container)
        // Lets the first load, made with an empty inventory, end before the ad is placed, so the
        // second loadAd is a retry; an impression count of 1 shows the card is counted once.
        ShadowLooper.idleMainLooper()
        val ad = putAd(shopId = 1, salePageId = 1002)
        container.loadAd(item)

        assertTrue(shows(card))
        assertEquals(1, ad.impressionCount)
    }

    @Test fun adOfAnotherShopFetchesNoCard() {
        putAd(shopId = 2, salePageId = 1001)
        val container = NyGoogleAdProductCardContainer(activity)

        val card = loadCard(container)

        // shows returns false only after its full wait, and no sale page 1001 was cached.
        assertFalse(shows(card))
        assertNull(ProductCardDataSource.get(1001))
    }
}
