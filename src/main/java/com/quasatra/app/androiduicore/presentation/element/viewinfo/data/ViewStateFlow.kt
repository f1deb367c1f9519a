/*
 * Groups a coroutine scope, a StateFlow of ViewInfo and an optional DataMappingParser into one
 * value with structural equality.
 */
package com.quasatra.app.androiduicore.presentation.element.viewinfo.data

import com.quasatra.app.androiduicore.presentation.element.viewinfo.DataMappingParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

data class ViewStateFlow(
    val flowScope: CoroutineScope,
    val flow: StateFlow<ViewInfo>,
    val parser: DataMappingParser?,
)
