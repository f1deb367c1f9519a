/*
 * The design-cloud main page (the route target of openQuasaTraMainPage): shows QuasaTraMainPage
 * with a DCAppViewModel of the app's QuasaTraApp, the wallet launcher, the floating toolbox and
 * the page's deferred event service; the top bar's back is the device's back (to the previous
 * page, and out of the main page from its first page).
 */
package com.torlanix.quasatra.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quasatra.app.androiduicore.presentation.DCAppViewModel
import com.torlanix.base.deferredEvent.DeferredEventService
import com.torlanix.core.design.cloud.QuasaTraAppProvider
import com.torlanix.floatingtoolbox.view.FloatingToolbox
import com.torlanix.wallet.WalletLauncher

class QuasaTraMainActivity : ComponentActivity() {
    private val dcAppViewModel: DCAppViewModel by viewModels {
        viewModelFactory { initializer { DCAppViewModel(QuasaTraAppProvider.getInstance().getQuasaTraApp()) } }
    }
    internal val deferredEventService = DeferredEventService()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val walletLauncher = WalletLauncher(this)
        val floatingToolbox = FloatingToolbox(this)
        setContent {
            QuasaTraMainPage(
                walletLauncher = walletLauncher,
                dcAppViewModel = dcAppViewModel,
                floatingToolbox = floatingToolbox,
                deferredEventService = deferredEventService,
                onBackClick = onBackPressedDispatcher::onBackPressed,
            )
        }
    }
}
