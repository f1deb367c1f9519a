/*
 * Fetches the welcome page's combined data and, when needed, tailors it to the member's CRM tier.
 * It then pushes each non-null section into the repository; null sections are skipped.
 */
package com.torlanix.welcomepage

internal class WelcomeDataTask(private val viewModel: WelcomePageViewModel) {
    suspend operator fun invoke() {
        val data = viewModel.repo.fetchWelcomeComposeData().let { origin ->
            if (WelcomePageDataUpdater().isMemberTierRequired(origin)) {
                val crmMemberTierSalePageData = viewModel.repo.fetchCrmMemberTierData()
                val memberTierLevel = crmMemberTierSalePageData.Data.MemberCardLevel
                // Each level is compared to MemberCardLevel. With no match, memberCardLevel is
                // null, so applyMemberCardLevel gets null cmsData and crmSalePageData becomes
                // null.
                val memberCardLevel = origin.memberCardLevels.orEmpty()
                    .find { it.level == memberTierLevel }
                // A null cmsState stays null rather than being built from the tier.
                val customizedPageData = origin.cmsState
                    ?.let { data ->
                        WelcomePageDataUpdater().applyMemberCardLevel(
                            data,
                            memberCardLevel?.cmsData,
                        )
                    }
                origin.copy(
                    cmsState = customizedPageData,
                    crmSalePageData = memberCardLevel?.crmSalePageData,
                )
            } else {
                origin
            }
        }

        data.shopContract?.let {
            viewModel.repo.updateShopContract(it)
        }
        data.shopContractSetting?.let {
            viewModel.repo.updateShopContractSetting(it)
        }
        data.shopStaticSetting?.let {
            viewModel.repo.updateShopStaticSetting(it)
        }
        data.cmsState?.let {
            viewModel.repo.updateCmsState(it)
        }
        data.promoteCodeSetting?.let {
            viewModel.repo.updatePromoteCodeSetting(it)
        }
        data.referrerInfo?.let {
            viewModel.repo.updateReferrerInfo(it)
        }
        data.displayStoreListSetting?.let {
            viewModel.repo.updateDisplayStoreListSetting(it)
        }
        data.crmSalePageData?.let {
            viewModel.repo.updateCrmSalePageData(it)
        }
    }
}
