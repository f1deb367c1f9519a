/*
 * Opens the wallet SDK's credit card screen for the signed-in member: the wallet backend at
 * ServerSettings.walletApiBaseUrl, with the member's login token and member id, both of which the
 * login leaves in the app's "shop_data" preferences.
 */
package com.torlanix.wallet

import android.content.Context
import android.content.Intent
import com.garravio.sdk.wallet.CreditCardManageActivity
import com.torlanix.core.global.config.ServerSettings
import com.torlanix.welcomepage.WelcomePageRepository

class WalletLauncher(private val context: Context) {
    fun launch() {
        val preferences = context.getSharedPreferences(WelcomePageRepository.PREFERENCES, Context.MODE_PRIVATE)
        context.startActivity(
            Intent(context, CreditCardManageActivity::class.java)
                .putExtra(CreditCardManageActivity.EXTRA_BASE_URL, ServerSettings.walletApiBaseUrl)
                .putExtra(CreditCardManageActivity.EXTRA_ACCESS_TOKEN, preferences.getString(WelcomePageRepository.LOGIN_TOKEN, null))
                .putExtra(CreditCardManageActivity.EXTRA_USER_ID, preferences.getString(MEMBER_ID, null)),
        )
    }

    companion object {
        const val MEMBER_ID = "memberId"
    }
}
