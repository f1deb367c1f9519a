/*
 * The shop's native parts of the design-cloud main page: the home header (shown on the home page
 * in place of the top bar, with the way to the wallet), the wallet entry and the floating toolbox
 * over the pages, and detectDeferredEvent, which hands a deferred event on while the page is in
 * front (resumed).
 */
package com.torlanix.quasatra.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.torlanix.R
import com.torlanix.base.deferredEvent.DeferredEventService
import com.torlanix.floatingtoolbox.view.FloatingToolbox
import com.torlanix.wallet.WalletLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun nativeAppHome(walletLauncher: WalletLauncher): @Composable () -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = stringResource(R.string.app_name), fontSize = 20.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = walletLauncher::launch) { Text(stringResource(R.string.main_home_wallet)) }
    }
}

/** The wallet entry, in the bottom navigation's space. */
internal fun nativeAppWallet(walletLauncher: WalletLauncher): @Composable () -> Unit = {
    TextButton(onClick = walletLauncher::launch, modifier = Modifier.height(56.dp)) {
        Text(stringResource(R.string.main_wallet))
    }
}

internal fun nativeAppToolbox(modifier: Modifier, floatingToolbox: FloatingToolbox): @Composable () -> Unit = {
    AndroidView(factory = { floatingToolbox }, modifier = modifier.padding(end = 16.dp))
}

@Composable
internal fun detectDeferredEvent(
    context: Context,
    scope: CoroutineScope,
    lifecycleOwner: LifecycleOwner,
    deferredEventService: DeferredEventService?,
    onEventReceived: () -> Unit,
) {
    val onEvent by rememberUpdatedState(onEventReceived)
    DisposableEffect(lifecycleOwner, deferredEventService) {
        val job = deferredEventService?.let { service ->
            scope.launch {
                lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    while (true) {
                        service.awaitEvent()
                        onEvent()
                    }
                }
            }
        }
        onDispose { job?.cancel() }
    }
}
