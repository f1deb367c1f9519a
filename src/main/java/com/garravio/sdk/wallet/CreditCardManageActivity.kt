/*
 * The wallet host: hosts CreditCardManageFragment and the pages it opens, owns the activity-scoped
 * CreditCardViewModel (which reads the EXTRA_* settings from this activity's intent) and applies
 * the toolbar style that the pages publish to the status bar.
 */
package com.garravio.sdk.wallet

import android.os.Bundle
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity

class CreditCardManageActivity : FragmentActivity() {
    private val cardViewModel: CreditCardViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cardViewModel.toolbarStyle.observe(this) { style ->
            window.statusBarColor = style.containerColor
            WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = style.isLightStatusBar
        }
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, CreditCardManageFragment())
                .commitNow()
        }
    }

    companion object {
        /** The wallet backend's base URL, ending with "/". */
        const val EXTRA_BASE_URL = "com.garravio.sdk.wallet.BASE_URL"
        const val EXTRA_ACCESS_TOKEN = "com.garravio.sdk.wallet.ACCESS_TOKEN"
        const val EXTRA_USER_ID = "com.garravio.sdk.wallet.USER_ID"
        const val EXTRA_CARD_ID = "com.garravio.sdk.wallet.CARD_ID"
    }
}
