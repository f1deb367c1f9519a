/*
 * The disposal result of DetectScrollState's registration effect, which unregisters the page under
 * the same page id and container key it was registered with.
 */
package com.quasatra.app.androiduicore.presentation.infra.page

import androidx.compose.runtime.DisposableEffectResult

internal class PageRegistrationHandle(
    private val pageScrollManager: PageScrollManager,
    private val pageId: String,
    private val containerKey: String,
) : DisposableEffectResult {
    override fun dispose() {
        pageScrollManager.unregisterPage(pageId, containerKey)
    }
}
