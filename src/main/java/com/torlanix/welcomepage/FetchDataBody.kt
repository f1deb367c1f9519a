/*
 * Loads the welcome page data in one pass: it checks the app's online status and stops early
 * unless it is "online", then starts many loads on the given scope. Some results are published as
 * soon as they are ready, and the rest are awaited. When everything finishes, it clears the view
 * model's state and posts a finish event carrying the pre-init result. Any failure lands in one
 * catch, which posts a break event unless the failure is a cancellation.
 */
package com.torlanix.welcomepage

import android.content.Intent
import android.util.Log
import com.quasatra.app.morpheus.QuasaTraApp
import com.torlanix.AppStatusChecker
import com.torlanix.base.helper.CensorHelper
import com.torlanix.base.retrofit.ApiErrorHandler
import com.torlanix.core.design.cloud.domain.preinit.DCPreInitUseCase
import com.torlanix.welcomepage.data.ActivityFinishEvent
import com.torlanix.welcomepage.exception.WelcomePageErrorEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitAll
import java.util.concurrent.CancellationException

/**
 * 載入歡迎頁所需的資料；App 非 online 狀態時交由 [AppStatusChecker] 顯示離線訊息並結束。
 */
internal suspend fun CoroutineScope.fetchDataBody(
    viewModel: WelcomePageViewModel,
    repaired: Boolean,
    censorHelper: CensorHelper,
    intent: Intent,
    quasaTraApp: QuasaTraApp,
    appStatusChecker: AppStatusChecker
) {
    try {
        val repo = WelcomePageViewModel.getRepository(viewModel)
        val appNotification = repo.fetchAppNotification()
        // Only the exact string "online" continues. Any other status, including a different letter
        // case, hands the offline message on and returns before any session or load work starts.
        if (appNotification.Status != "online") {
            appStatusChecker.showOfflineMessage(appNotification.OfflineMessage)
            return
        }

        WelcomePageViewModel.prepareSession(viewModel)

        // Config items are loaded and applied before the other loads start.
        val mConfigItems = WelcomePageViewModel.loadConfigs(viewModel, this)
        WelcomePageViewModel.updateItems(viewModel, mConfigItems)

        // These calls receive this scope. The values later joined with awaitAll are collections of
        // Deferred, so that work runs concurrently until it is awaited.
        val mStatusList = WelcomePageViewModel.loadStatusList(viewModel, this)
        val mConfigList = WelcomePageViewModel.loadConfigList(viewModel, this, censorHelper)

        val pendingPreflight = WelcomePageViewModel.loadPendingItems(viewModel, this)
        val bannerList = WelcomePageViewModel.loadBannerList(viewModel, this)
        val mPromoList = WelcomePageViewModel.loadPromoList(viewModel, this)
        val nonDCPromoList = WelcomePageViewModel.loadMergedItems(viewModel, this)
        val mMenuList = WelcomePageViewModel.loadMenuList(viewModel, this, intent)
        val mShortcutList = WelcomePageViewModel.loadShortcutList(viewModel, this)
        val mWidgetList = WelcomePageViewModel.loadWidgetList(viewModel, this)
        val mFeedList = WelcomePageViewModel.loadFeedList(viewModel, this)
        val mCardList = WelcomePageViewModel.loadCardList(viewModel, this)
        val mTagList = WelcomePageViewModel.loadTagList(viewModel, this)
        val mSectionList = WelcomePageViewModel.loadSectionList(viewModel, this)
        val callsPreInit = WelcomePageViewModel.startPreInit(
            viewModel,
            this,
            quasaTraApp,
            DCPreInitUseCase()
        )

        val mHomeList = WelcomePageViewModel.loadHomeList(viewModel, this)
        val mExtraList = WelcomePageViewModel.loadExtraList(viewModel, this)
        val mSupplementList = WelcomePageViewModel.loadSupplementList(viewModel, this)
        val mLastList = WelcomePageViewModel.loadLastList(viewModel, this)

        // These items are published before waiting on pre-init, so they appear without that delay.
        WelcomePageViewModel.publishItems(viewModel, pendingPreflight + nonDCPromoList)

        // getOrDefault(false) below turns a failed pre-init into false instead of throwing.
        val callsPreInitResult = WelcomePageViewModel.awaitPreInit(viewModel, callsPreInit)

        // After this update, awaitAll suspends until every remaining deferred completes. The first
        // failure throws into the catch and skips the finish event.
        WelcomePageViewModel.updateItems(
            viewModel,
            mStatusList + bannerList + mPromoList + mWidgetList + mExtraList
        )

        (
            mConfigList +
                mMenuList +
                mShortcutList +
                mFeedList +
                mCardList +
                mTagList +
                mSectionList +
                mHomeList +
                mSupplementList +
                mLastList
            ).awaitAll()

        // This is reached only when all loads succeed, so state is cleared only on the success
        // path.
        WelcomePageViewModel.clearState(viewModel)
        WelcomePageViewModel.getActivityFinishLiveData(viewModel).postValue(
            ActivityFinishEvent(callsPreInitResult.getOrDefault(false))
        )
    } catch (throwable: Throwable) {
        // The repaired flag decides whether the error also goes to the shared API error handler.
        if (repaired) {
            ApiErrorHandler.handle(throwable)
        }
        Log.e("WelcomePage", "fetchData Error: " + throwable.message)
        // Coroutine cancellation uses this same JVM exception type, so a cancelled scope is only
        // logged and posts no break event.
        when (throwable) {
            is CancellationException -> {}
            else -> {
                Log.e("WelcomePage", "fetchData Error CancellationException: " + throwable.message)
                WelcomePageViewModel.getEventLiveData(viewModel).postValue(
                    WelcomePageErrorEvent.Break(throwable)
                )
            }
        }
    }
}
