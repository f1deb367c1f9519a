/*
 * Holds one registered page's scroll state, the scope that scrolls it, its extra-page flag and an
 * optional scroll listener.
 */
package com.quasatra.app.androiduicore.presentation.infra.page

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

data class PageScrollEntry(
    val pageKey: String,
    val scrollState: ScrollState,
    val scope: CoroutineScope,
    val isExtraPage: Boolean,
    val onScrollValueChanged: ((PageScrollValue) -> Unit)? = null
)
