/*
 * The app's launcher: the welcome page. It loads the shop's data (fetchDataBody in the view
 * model's scope, supervised so that a failed load posts Break), then opens the design-cloud main
 * page and finishes; a Break shows its message. EXTRA_REPAIRED marks a relaunch after the pages
 * were reset (DCWebViewUtils.restart); a failed load then also goes to the API error handler.
 */
package com.torlanix.welcomepage

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.lifecycle.viewModelScope
import com.torlanix.AppStatusChecker
import com.torlanix.base.helper.CensorHelper
import com.torlanix.core.design.cloud.QuasaTraAppProvider
import com.torlanix.quasatra.ui.openQuasaTraMainPage
import com.torlanix.welcomepage.exception.WelcomePageErrorEvent
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class WelcomeActivity : ComponentActivity() {
    private val viewModel: WelcomePageViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val quasaTraApp = QuasaTraAppProvider.getInstance().getQuasaTraApp()
        val repaired = intent.getBooleanExtra(EXTRA_REPAIRED, false)
        WelcomePageViewModel.getActivityFinishLiveData(viewModel).observe(this) {
            openQuasaTraMainPage(this)
            finish()
        }
        WelcomePageViewModel.getEventLiveData(viewModel).observe(this) { event ->
            if (event is WelcomePageErrorEvent.Break) {
                Toast.makeText(this, event.throwable.message, Toast.LENGTH_LONG).show()
            }
        }
        // A re-created Activity keeps the view model and the load already running in its scope.
        if (savedInstanceState == null) {
            viewModel.viewModelScope.launch {
                supervisorScope {
                    fetchDataBody(viewModel, repaired, CensorHelper(), intent, quasaTraApp, AppStatusChecker(this@WelcomeActivity))
                }
            }
        }
    }

    companion object {
        const val EXTRA_REPAIRED = "com.torlanix.welcomepage.REPAIRED"
    }
}
