/*
 * What DCPage does with a failed page and its debug overlay: reportPageError publishes the
 * failure's event (a Refetch) on its channel, so the page machine fetches again; sendDebugInfo
 * logs the failure and hands the app's debug info to the debugger; createFileLauncher writes the
 * tracer's data to the file the user picked.
 */
package com.quasatra.app.androiduicore.presentation.infra.page

import android.content.Context
import android.net.Uri
import co.touchlab.kermit.Logger
import com.quasatra.app.morpheus.core.AppGlobal
import com.quasatra.app.morpheus.logger.DCLogger
import com.quasatra.app.morpheus.logger.LogLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.PageUIState

suspend fun reportPageError(appGlobal: AppGlobal, failure: PageUIState.Failure) {
    appGlobal.eventEmitter.publish(failure.targetChannel, failure.eventPayload)
}

fun sendDebugInfo(appGlobal: AppGlobal, failure: PageUIState.Failure) {
    if (DCLogger.ensure(LogLevel.Warn)) {
        Logger.w { "[UICORE] page ${failure.targetChannel} failed: ${failure.errorInfo}" }
    }
    appGlobal.extractDebugInfo()
}

suspend fun createFileLauncher(context: Context, uri: Uri, appGlobal: AppGlobal) {
    val trace = appGlobal.getTracer()?.dump().orEmpty()
    withContext(Dispatchers.IO) {
        context.contentResolver.openOutputStream(uri)?.use { it.write(trace.encodeToByteArray()) }
    }
}
