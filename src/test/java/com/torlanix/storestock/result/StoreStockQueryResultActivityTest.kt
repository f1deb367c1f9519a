/*
 * Launches StoreStockQueryResultActivity against a local StoreStockBackend and checks the rendered
 * list, paging at the list's end, the empty-result message and the error flag. launch starts one
 * stub per call, points the shop API at it and records it for tearDown to close. viewModel fetches
 * the activity's view model so tests can read its state. tearDown puts back the two NyConfigV2
 * flags that a test may change.
 */
package com.torlanix.storestock.result

import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToKey
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torlanix.core.global.config.NyConfigV2
import com.torlanix.core.global.config.ServerSettings
import com.torlanix.stub.BackendStub
import com.torlanix.stub.StoreStockBackend
import com.torlanix.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreStockQueryResultActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Holds every stub that launch starts, so each one is closed after the test, even when a test
     * launches more than once.
     */
    private val stubs = mutableListOf<BackendStub>()

    @After fun tearDown() {
        stubs.forEach { it.close() }
        NyConfigV2.storeStockPagingEnabled = true
        NyConfigV2.allStoreOutOfStockEnabled = false
    }

    private fun launch(
        skuId: Long,
        showReservable: Boolean = false,
        backends: List<StubBackend> = listOf(StoreStockBackend()),
    ): ActivityScenario<StoreStockQueryResultActivity> {
        // Each launch gets its own stub, and the shop API URL follows the latest one.
        ServerSettings.shopApiBaseUrl = BackendStub(backends).start().also { stubs += it }.baseUrl
        val intent = Intent(ApplicationProvider.getApplicationContext(), StoreStockQueryResultActivity::class.java)
            .putExtra(StoreStockQueryResultActivity.EXTRA_SKU_ID, skuId)
            .putExtra(StoreStockQueryResultActivity.EXTRA_CITY_ID, -99)
            .putExtra(StoreStockQueryResultActivity.EXTRA_SHOW_RESERVABLE, showReservable)
        return ActivityScenario.launch(intent)
    }

    private fun viewModel(scenario: ActivityScenario<StoreStockQueryResultActivity>): StoreStockQueryResultViewModel {
        var viewModel: StoreStockQueryResultViewModel? = null
        // ViewModelProvider on the activity returns the instance the activity itself holds, so its
        // state is the screen's state.
        scenario.onActivity { viewModel = ViewModelProvider(it)[StoreStockQueryResultViewModel::class.java] }
        return viewModel!!
    }

    /** Waits while the main looper runs the view model's work (the requests run on other threads). */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000) { compose.waitForIdle(); condition() }

    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun showsNoticeStoresByCityReserveOrCallAndLoadsTheNextPageAtTheEnd() {
        val viewModel = viewModel(launch(skuId = 1001, showReservable = true))

        waitForText("Stock changes during the day: please call the store before you go.")
        compose.onNodeWithText("Northport").assertExists()
        compose.onNodeWithText("Harbour Road").assertExists()
        assertTrue(compose.onAllNodesWithText("Reserve").fetchSemanticsNodes().isNotEmpty())
        assertTrue(compose.onAllNodesWithText("Please call us").fetchSemanticsNodes().isNotEmpty())
        // The first page holds 20 stores.
        assertEquals(20, viewModel.stockList.value.size)

        // Scrolling to the list's end (storeId 120, last of page one) loads the rest of totalCount 22.
        compose.onNode(hasScrollAction()).performScrollToKey(120)
        // Waits until the second page has added the last two stores and loading has ended.
        waitFor { viewModel.stockList.value.size == 22 && !viewModel.loadingMore.value }
        // Scrolls to the new last store so the new rows are composed before their names are
        // checked.
        compose.onNode(hasScrollAction()).performScrollToKey(122)
        compose.onNodeWithText("Harbour Isle").assertExists()
        compose.onNodeWithText("Cliff Top").assertExists()
    }

    @Test fun emptyResultShowsTheMessageTheConfigFlagPicks() {
        // Runs once per flag value and closes each activity before the next launch.
        for ((allOutOfStock, message) in listOf(true to "All stores are out of stock", false to "No store stock found")) {
            NyConfigV2.allStoreOutOfStockEnabled = allOutOfStock
            val scenario = launch(skuId = 9999)
            waitForText(message)
            compose.onNodeWithContentDescription("EmptyImage").assertExists()
            scenario.close()
        }
    }

    @Test fun failedRequestSetsHasError() {
        // A stub with no backends gives no stock data, so the request fails.
        val viewModel = viewModel(launch(skuId = 1001, backends = emptyList()))

        // hasError is read only after loading has ended.
        waitFor { !viewModel.loading.value }
        assertTrue(viewModel.hasError.value)
    }
}
