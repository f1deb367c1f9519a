/*
 * Stores the fetched login token and stops when the repository reports no login. Otherwise it
 * loads VIP member data and its card items before marking the login and member checks finished.
 */
package com.torlanix.welcomepage

import com.torlanix.analytics.AnalyticsManager

internal class CheckLoginTask(
    private val viewModel: WelcomePageViewModel,
) {
    suspend operator fun invoke() {
        val token = viewModel.repo.fetchLoginToken()
        viewModel.repo.setLoginToken(token)
        // Returns here without either finish call, unlike the VIP-disabled branch.
        if (!viewModel.repo.isLoggedIn()) {
            return
        }

        if (!viewModel.repo.isVipMemberEnabled()) {
            viewModel.repo.finishLoginCheck()
            viewModel.repo.finishMemberCheck()
            return
        }

        val vipMemberDataRoot = viewModel.repo.fetchVipMemberData()
        viewModel.repo.setVipMemberData(vipMemberDataRoot)

        // A missing datum or card falls back to id 0.
        val cardId = vipMemberDataRoot.datum?.vipShopMemberCard?.id ?: 0L
        val vipMemberItemDataRoot = viewModel.repo.fetchVipMemberItemData(cardId)
        viewModel.repo.setVipMemberItemData(vipMemberItemDataRoot)

        AnalyticsManager.getInstance().updateMemberProperties()

        viewModel.repo.finishLoginCheck()
        viewModel.repo.finishMemberCheck()
    }
}
