/*
 * Hand a page's scrolling to the tracer: each interaction with its scroll state (drags, presses)
 * and each start and stop of scrolling becomes one trace entry.
 */
package com.quasatra.app.androiduicore.presentation.infra.page

import androidx.compose.foundation.interaction.Interaction
import com.quasatra.app.morpheus.trace.Tracer
import kotlinx.coroutines.flow.FlowCollector

internal class TracerInteractionCollector(
    private val tracer: Tracer,
    private val pageId: String,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        tracer.trace("scrollInteraction page=$pageId ${value::class.simpleName}")
    }
}

internal class TracerScrollCollector(
    private val tracer: Tracer,
    private val pageId: String,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        tracer.trace("scroll page=$pageId inProgress=$value")
    }
}
