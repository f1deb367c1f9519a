/*
 * Loads a product's per-store stock list and a notice text and exposes both as Compose State for a
 * screen. fetchStoreStockResult resets paging state and starts the first load, and
 * loadMoreStoreStock appends later pages of MAX_SLOTS items when paging is enabled. Both build
 * their requests with collectStockAsync, which runs a notice task and a stock task on
 * Dispatchers.IO and returns their Deferred results. awaitAllAndCheckErrors then waits for those
 * results and sets hasError if any failed. Fetch must run before load more, because
 * isPagingEnabled is only set there.
 */
package com.torlanix.storestock.result

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torlanix.base.utils.AsyncCollector.Companion.collectedAsync
import com.torlanix.core.global.config.NyConfigV2
import com.torlanix.data.model.storestock.StoreStockItemData
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class StoreStockQueryResultViewModel(
    val repo: StoreStockQueryResultRepo
) : ViewModel() {

    private var skuId: Long = 0
    private var loadOffset = 0
    /**
     * Zero-based page counter, so page n starts at n * MAX_SLOTS; for example, page 2 starts at
     * offset 40.
     */
    private var pageIndex = 0
    /**
     * Captured from config when a fetch starts; while it is false, loadMoreStoreStock does
     * nothing.
     */
    private var isPagingEnabled = false
    private var loadMoreJob: Job? = null
    /**
     * Used as the cityId for load-more requests; fetchStoreStockResult takes its own cityId
     * instead.
     */
    var storeId = 0
    var isOverSea: Boolean? = null

    private val mutableStockList = mutableStateOf<List<StoreStockItemData>>(emptyList())
    val stockList: State<List<StoreStockItemData>> = mutableStockList
    private val mutableMessage = mutableStateOf("")
    val message: State<String> = mutableMessage

    private val mutableLoading = mutableStateOf(true)
    val loading: State<Boolean> = mutableLoading
    private val mutableHasError = mutableStateOf(false)
    val hasError: State<Boolean> = mutableHasError

    private val mutableLoadingMore = mutableStateOf(false)
    val loadingMore: State<Boolean> = mutableLoadingMore

    /**
     * Holds the same text as the notice message, and is set only by the notice task.
     */
    var keyword = ""
        private set
    /**
     * True only while paging is on and the pages shown so far do not yet reach totalCount.
     */
    private val mutableCanLoadMore = mutableStateOf(false)

    fun <T> Collection<Result<T>>.hasFailure(): Boolean {
        return this.any { it.isFailure }
    }

    private suspend fun awaitAllAndCheckErrors(asyncTasks: Collection<Deferred<Result<Unit>>>) {
        val result = asyncTasks.awaitAll()
        if (result.hasFailure()) {
            mutableHasError.value = true
        }
    }

    fun loadMoreStoreStock() {
        if (!isPagingEnabled) return
        // Skips the request while another page or the initial load is running, or when no pages
        // remain.
        if (mutableLoadingMore.value || !mutableCanLoadMore.value || mutableLoading.value) return

        mutableLoadingMore.value = true

        loadMoreJob = viewModelScope.launch {
            coroutineScope {
                // The page index is advanced before the offset is computed, so the first load-more
                // request asks for offset 20.
                pageIndex += 1
                loadOffset = pageIndex * MAX_SLOTS
                val loadMoreAsync = collectStockAsync(
                    scope = this,
                    skuId = skuId,
                    cityId = storeId,
                    startIndex = loadOffset,
                    isLoadMore = true
                )
                awaitAllAndCheckErrors(loadMoreAsync)
                // A failed page is asked for again by the next load-more.
                if (loadMoreAsync.last().await().isFailure) pageIndex -= 1
                mutableLoadingMore.value = false
            }
        }
    }

    private fun collectStockAsync(
        scope: CoroutineScope,
        skuId: Long,
        cityId: Int,
        startIndex: Int,
        isLoadMore: Boolean
    ): List<Deferred<Result<Unit>>> {
        return scope.collectedAsync(Dispatchers.IO) {
            addTask {
                val notice = repo.getStoreStockNotice()
                mutableMessage.value = notice
                keyword = notice
            }
            addTask {
                // With paging, the city is not sent; without paging, a cityId of -99 switches to
                // the query that takes only the sku.
                val queryResult = if (NyConfigV2.isStoreStockPagingEnabled()) {
                    repo.getStoreStockWithPage(skuId, startIndex, MAX_SLOTS)
                } else {
                    if (cityId == StoreStockQueryResultRepo.ALL_CITIES) {
                        repo.getStoreStockInAllCities(skuId)
                    } else {
                        repo.getStoreStock(skuId, cityId)
                    }
                }
                // A response with no data becomes an empty list, so a first load is left empty
                // rather than keeping earlier items.
                val newStockList = queryResult.data?.stockList ?: listOf()
                if (isLoadMore) {
                    // New items are appended to a copy that is then reassigned, so the State
                    // receives a new list instance.
                    val oldStockList: MutableList<StoreStockItemData> = mutableStockList.value.toMutableList()
                    oldStockList.addAll(newStockList)
                    mutableStockList.value = oldStockList
                } else {
                    mutableStockList.value = newStockList
                }

                if (isPagingEnabled) {
                    val stockTotalNum = queryResult.data?.totalCount ?: 0
                    // Example: with totalCount 45, pageIndex 0 shows 20 < 45, so more can load; at
                    // pageIndex 2, 60 ≥ 45, so paging stops.
                    val showingNum = (pageIndex + 1) * MAX_SLOTS
                    mutableCanLoadMore.value = showingNum < stockTotalNum
                    if (mutableCanLoadMore.value && mutableStockList.value.size < MAX_SLOTS) {
                        // Requests the next page straight away when fewer than one page is shown,
                        // still subject to loadMoreStoreStock's guards.
                        loadMoreStoreStock()
                    }
                } else {
                    mutableCanLoadMore.value = false
                }
            }
        }
    }

    fun fetchStoreStockResult(skuId: Long, cityId: Int) {
        this.skuId = skuId

        // Reset
        loadMoreJob?.cancel()
        mutableLoadingMore.value = false
        loadOffset = 0
        pageIndex = 0
        // Clears results and the error flag, and stops a load-more of the last query, so that the
        // new query starts from its first page.
        mutableStockList.value = listOf()
        mutableCanLoadMore.value = false
        mutableHasError.value = false
        isPagingEnabled = NyConfigV2.isStoreStockPagingEnabled()

        viewModelScope.launch {
            coroutineScope {
                val fetchAsync = collectStockAsync(
                    scope = this,
                    skuId = skuId,
                    cityId = cityId,
                    startIndex = loadOffset,
                    isLoadMore = false
                )
                awaitAllAndCheckErrors(fetchAsync)
                // Set only after both tasks finish and is never set back to true, so later fetches
                // don't show the loading state.
                mutableLoading.value = false
            }
        }
    }

    companion object {
        /**
         * Page size, used both as the request limit and in the can-load-more arithmetic.
         */
        const val MAX_SLOTS = 20
    }
}
