/*
 * Tests the paging and grouping rules of the store stock screen. The first two tests drive
 * StoreStockQueryResultViewModel directly against a stub that serves stockData; there, a first
 * page returns 20 stores and loadMoreStoreStock asks for the next page. The last two tests render
 * StoreStockItemsContent alone in a compose rule. waitFor idles the main looper by hand because
 * the view model is called outside any Compose wait.
 */
package com.torlanix.storestock.result

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import com.torlanix.core.global.config.ServerSettings
import com.torlanix.data.model.storestock.StoreStockItemData
import com.torlanix.storestock.result.view.StoreStockItemsContent
import com.torlanix.stub.BackendStub
import com.torlanix.stub.StoreStockBackend
import com.torlanix.stub.StubBackend
import com.torlanix.stub.StubRequest
import com.torlanix.stub.StubResponse
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StoreStockRulesTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Polls every 5 ms for up to 5 seconds; on timeout, check throws IllegalStateException with
     * "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
    }

    /** Backend data with one sku (1) held by [storeCount] stores in one city. */
    private fun stockData(storeCount: Int): String {
        // For example, stockData(2) lists stores 1 and 2, named S1 and S2, both in city C, with
        // sku 1 in stock and reservable at each.
        val ids = (1..storeCount)
        return """{"notice": "", "stores": [${ids.joinToString { """{"storeId": $it, "cityId": 1, "cityName": "C", "storeName": "S$it", "isOversea": false}""" }}],
            "skus": {"1": [${ids.joinToString { """{"storeId": $it, "stockState": "In stock", "isReservable": true}""" }}]}}"""
    }

    @Test fun loadMoreAsksForAnotherPageOnlyWhileShownPagesAreBelowTotalCount() {
        // 20 stores fill exactly the first page; 21 leave one store for a second page.
        for (totalCount in listOf(20, 21)) {
            BackendStub(listOf(StoreStockBackend(stockData(totalCount)))).start().use { stub ->
                ServerSettings.shopApiBaseUrl = stub.baseUrl
                val viewModel = StoreStockQueryResultViewModel(StoreStockQueryResultRepo())
                viewModel.fetchStoreStockResult(skuId = 1, cityId = -99)
                waitFor { !viewModel.loading.value }
                assertEquals(20, viewModel.stockList.value.size)

                viewModel.loadMoreStoreStock()
                // loadingMore is true right after the call only when a second page exists.
                assertEquals("loading more with totalCount $totalCount", totalCount > 20, viewModel.loadingMore.value)
                waitFor { !viewModel.loadingMore.value }
                assertEquals(totalCount, viewModel.stockList.value.size)

                viewModel.loadMoreStoreStock()
                // Once every store is shown, another call starts no load.
                assertEquals(false, viewModel.loadingMore.value)
            }
        }
    }

    @Test fun aFailedPageIsAskedForAgainByTheNextLoadMore() {
        var failPageTwo = true
        val failOnce = object : StubBackend {
            override fun handle(request: StubRequest) =
                StubResponse(503, "").takeIf { request.query["startIndex"] == "20" && failPageTwo.also { failPageTwo = false } }
        }
        BackendStub(listOf(failOnce, StoreStockBackend(stockData(21)))).start().use { stub ->
            ServerSettings.shopApiBaseUrl = stub.baseUrl
            val viewModel = StoreStockQueryResultViewModel(StoreStockQueryResultRepo())
            viewModel.fetchStoreStockResult(skuId = 1, cityId = -99)
            waitFor { !viewModel.loading.value }
            // The first load more gets the 503; the second asks for the same page again and
            // succeeds.
            repeat(2) {
                viewModel.loadMoreStoreStock()
                waitFor { !viewModel.loadingMore.value }
            }
            assertEquals(21, viewModel.stockList.value.size)
        }
    }

    /**
     * Builds a store with the given city, which may be null, named S plus its id.
     */
    private fun store(city: String?, id: Int) = StoreStockItemData(city, id, "S$id", "", isReservable = false, isOversea = false)

    @Test fun loadMoreWaitsForTheCallersLoadToEnd() {
        // isLoading is Compose state, so setting it to false recomposes the content.
        var isLoading by mutableStateOf(true)
        var loads = 0
        compose.setContent {
            StoreStockItemsContent(listOf(store("C", 1)), "", false, {}, { _, _ -> }, isLoading = isLoading, onLoadMore = { loads++ })
        }
        compose.waitForIdle()
        // No load more happens while the caller is still loading.
        assertEquals(0, loads)
        isLoading = false
        compose.waitForIdle()
        // Exactly one load happens once loading has ended.
        assertEquals(1, loads)
    }

    @Test fun storesAreGroupedUnderTheirCityInOrderOfFirstAppearance() {
        compose.setContent {
            StoreStockItemsContent(
                data = listOf(store("B", 1), store("A", 2), store("B", 3), store(null, 4), store("A", 5)),
                description = "",
                showReservable = false,
                onItemClick = {},
                onReserveClick = { _, _ -> },
            )
        }

        // Collects non-blank texts depth-first in tree order, with a node's own texts before its
        // children's.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }.filter { it.isNotBlank() } +
                node.children.flatMap { texts(it) }
        // Each city name is followed by its stores in list order, and cities come in order of
        // first appearance (B before A). The store with no city comes last, with no heading.
        assertEquals(
            listOf("B", "S1", "S3", "A", "S2", "S5", "S4"),
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()),
        )
    }
}
