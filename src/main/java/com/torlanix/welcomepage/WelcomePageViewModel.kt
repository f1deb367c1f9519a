/*
 * The welcome page's view model: holds the repository and the two events that the page observes
 * (finish, error). Its companion functions are the steps that fetchDataBody takes: the session
 * check, the loads (each a list of work started in the given scope; a load with nothing to load in
 * this app returns none), the design-cloud pre-init, and the events. The page runs fetchDataBody in
 * a supervisor scope of the view model's (viewModelScope.launch { supervisorScope { … } }), so that
 * a failed load reaches fetchDataBody's catch through its await instead of cancelling the run.
 */
package com.torlanix.welcomepage

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.quasatra.app.morpheus.QuasaTraApp
import com.torlanix.base.helper.CensorHelper
import com.torlanix.core.design.cloud.domain.preinit.DCPreInitUseCase
import com.torlanix.welcomepage.data.ActivityFinishEvent
import com.torlanix.welcomepage.data.CustomFieldTemplateResponse
import com.torlanix.welcomepage.exception.WelcomePageErrorEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class WelcomePageViewModel(application: Application) : AndroidViewModel(application) {
    internal val repo = WelcomePageRepository(application)
    private val activityFinishLiveData = MutableLiveData<ActivityFinishEvent>()
    private val eventLiveData = MutableLiveData<WelcomePageErrorEvent?>()

    internal companion object {
        fun getRepository(viewModel: WelcomePageViewModel) = viewModel.repo

        suspend fun prepareSession(viewModel: WelcomePageViewModel) = CheckLoginTask(viewModel)()

        fun loadConfigs(viewModel: WelcomePageViewModel, scope: CoroutineScope): List<Deferred<Unit>> =
            listOf(scope.async { WelcomeDataTask(viewModel)() })

        fun loadConfigList(
            viewModel: WelcomePageViewModel,
            scope: CoroutineScope,
            censorHelper: CensorHelper,
        ): List<Deferred<Unit>> = listOf(scope.async { CustomFieldTemplateTask(viewModel)() })

        fun loadCardList(viewModel: WelcomePageViewModel, scope: CoroutineScope): List<Deferred<Unit>> =
            listOf(scope.async { SyncMemberDisplaySettingsTask(viewModel)(scope) })

        fun loadStatusList(viewModel: WelcomePageViewModel, scope: CoroutineScope): List<Deferred<Unit>> = emptyList()

        fun loadPendingItems(viewModel: WelcomePageViewModel, scope: CoroutineScope): List<Deferred<Unit>> = emptyList()

        fun loadBannerList(viewModel: WelcomePageViewModel, scope: CoroutineScope): List<Deferred<Unit>> = emptyList()

        fun loadPromoList(viewModel: WelcomePageViewModel, scope: CoroutineScope): List<Deferred<Unit>> = emptyList()

        fun loadMergedItems(viewModel: WelcomePageViewModel, scope: CoroutineScope): List<Deferred<Unit>> = emptyList()

        fun loadMenuList(
            viewModel: WelcomePageViewModel,
            scope: CoroutineScope,
            intent: Intent,
        ): List<Deferred<Unit>> = emptyList()

        fun loadShortcutList(viewModel: WelcomePageViewModel, scope: CoroutineScope): List<Deferred<Unit>> = emptyList()

        fun loadWidgetList(viewModel: WelcomePageViewModel, scope: CoroutineScope): List<Deferred<Unit>> = emptyList()

        fun loadFeedList(viewModel: WelcomePageViewModel, scope: CoroutineScope): List<Deferred<Unit>> = emptyList()

        fun loadTagList(viewModel: WelcomePageViewModel, scope: CoroutineScope): List<Deferred<Unit>> = emptyList()

        fun loadSectionList(viewModel: WelcomePageViewModel, scope: CoroutineScope): List<Deferred<Unit>> = emptyList()

        fun loadHomeList(viewModel: WelcomePageViewModel, scope: CoroutineScope): List<Deferred<Unit>> = emptyList()

        fun loadExtraList(viewModel: WelcomePageViewModel, scope: CoroutineScope): List<Deferred<Unit>> = emptyList()

        fun loadSupplementList(viewModel: WelcomePageViewModel, scope: CoroutineScope): List<Deferred<Unit>> = emptyList()

        fun loadLastList(viewModel: WelcomePageViewModel, scope: CoroutineScope): List<Deferred<Unit>> = emptyList()

        /** Applies loaded items: waits until their work is done. */
        suspend fun updateItems(viewModel: WelcomePageViewModel, items: List<Deferred<Unit>>) {
            items.awaitAll()
        }

        /** Publishes items as soon as their work is done. */
        suspend fun publishItems(viewModel: WelcomePageViewModel, items: List<Deferred<Unit>>) {
            items.awaitAll()
        }

        fun startPreInit(
            viewModel: WelcomePageViewModel,
            scope: CoroutineScope,
            quasaTraApp: QuasaTraApp,
            dcPreInitUseCase: DCPreInitUseCase,
        ): Deferred<Boolean> = scope.async { dcPreInitUseCase(quasaTraApp) }

        suspend fun awaitPreInit(viewModel: WelcomePageViewModel, pending: Deferred<Boolean>): Result<Boolean> =
            runCatching { pending.await() }

        /** Drops an error event left from an earlier load. */
        fun clearState(viewModel: WelcomePageViewModel) {
            viewModel.eventLiveData.postValue(null)
        }

        fun getActivityFinishLiveData(viewModel: WelcomePageViewModel) = viewModel.activityFinishLiveData

        fun getEventLiveData(viewModel: WelcomePageViewModel) = viewModel.eventLiveData

        fun toCustomFieldTemplates(response: CustomFieldTemplateResponse) = response.Data.orEmpty()
    }
}

/** The custom VIP member display's layout, for [type] (a VipMemberDisplayType value). */
internal suspend fun loadDisplayLayout(viewModel: WelcomePageViewModel, type: String) =
    viewModel.repo.fetchVipMemberDisplayLayout(type)

/** The custom VIP member display's texts in the shop's language, for [type]. */
internal suspend fun loadDisplayLanguage(viewModel: WelcomePageViewModel, type: String) =
    viewModel.repo.fetchVipMemberDisplayLanguage(type)
