/*
 * Pulls the VIP member display settings and writes them to NyConfigV2 as JSON plus a custom-member
 * flag. Only when that flag is set does it load the custom layout and language concurrently in the
 * caller's scope.
 */
package com.torlanix.welcomepage

import android.util.Log
import com.google.gson.Gson
import com.torlanix.core.global.config.NyConfigV2
import com.torlanix.data.model.memberzone.custom.VipMemberDisplayType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class SyncMemberDisplaySettingsTask(private val viewModel: WelcomePageViewModel) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // A null response or null Data ends the task before any write.
        val memberDisplaySettingsData = viewModel.repo.fetchVipMemberDisplaySettings()?.Data ?: return
        val gson = Gson()

        // region sync JsonVipDisplaySettings
        val jsonDisplaySettings = gson.toJson(memberDisplaySettingsData)
        NyConfigV2.setJsonVipDisplaySettings(jsonDisplaySettings)
        // endregion

        // region sync IsCustomVipMember
        val isShowCustomVipMember = memberDisplaySettingsData.IsShowCustomVipMember
        NyConfigV2.setIsCustomVipMember(isShowCustomVipMember)

        // With the flag off, the layout and language are not touched.
        if (!isShowCustomVipMember) return

        val vipMemberDisplayType = VipMemberDisplayType.CustomVipMember.value
        // Both loads start before either await, so they overlap; each logs its own failure and
        // yields null.
        val deferredDisplayLayout = coroutineScope.async {
            runCatching {
                loadDisplayLayout(viewModel, vipMemberDisplayType)
            }.getOrElse {
                Log.e("WelcomePage", "Failed to fetch member display layout", it)
                null
            }
        }
        val deferredDisplayLanguage = coroutineScope.async {
            runCatching {
                loadDisplayLanguage(viewModel, vipMemberDisplayType)
            }.getOrElse {
                Log.e("WelcomePage", "Failed to fetch member display language", it)
                null
            }
        }
        val displayLayout = deferredDisplayLayout.await()
        val displayLanguage = deferredDisplayLanguage.await()
        // A failed layout load skips its write, but the language is set even when null.
        displayLayout?.let {
            val jsonDisplayLayout = gson.toJson(it)
            NyConfigV2.setJsonCustomVipMemberDisplay(jsonDisplayLayout)
        }
        NyConfigV2.setCustomVipMemberDisplayLanguage(displayLanguage)
    }
}
