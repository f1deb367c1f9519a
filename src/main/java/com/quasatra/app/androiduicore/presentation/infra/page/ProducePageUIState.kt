/*
 * Turns a PageMachine's state into the PageUIState a Compose page renders. The machine state is
 * collected as Compose state, starting from Checking. The mapping is remembered, so it is rebuilt
 * only when the state, the machine context or its config changes. Loading states become
 * Processing, and failure states become Failure, mostly carrying a Refetch event for the machine's
 * default channel. Ready states become Success, built from the page config.
 */
package com.quasatra.app.androiduicore.presentation.infra.page

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.quasatra.app.morpheus.error.ErrorInfo
import com.quasatra.app.morpheus.error.ErrorLevel
import com.quasatra.app.morpheus.logger.DCLogger
import com.quasatra.app.morpheus.logger.LogLevel
import com.quasatra.app.morpheus.machine.infra.page.PageConfig
import com.quasatra.app.morpheus.machine.infra.page.PageContext
import com.quasatra.app.morpheus.machine.infra.page.PageMachine
import com.quasatra.app.morpheus.machine.infra.page.PageState
import com.quasatra.app.morpheus.model.EventPayload
import com.quasatra.app.morpheus.model.PageEvent

import unnamed.PageUIState

@Composable
fun producePageUIState(pageMachine: PageMachine): PageUIState {

    // Runs on every recomposition, and the message is logged only when the verbose level passes
    // DCLogger.ensure.
    if (DCLogger.ensure(LogLevel.Verbose)) {
        DCLogger.verbose {
            "[UICORE] producePageUIState"
        }
    }

    val pageMachineContext: PageContext =
        pageMachine.context
    // Until the machine emits, the page sees Checking and so shows Processing.
    val machineState: PageState by pageMachine.machineState.collectAsState(
        initial = PageState.Checking
    )
    // Used as a remember key, so the result is rebuilt when the config changes even if the context
    // key compares equal.
    val configState : PageConfig?  = pageMachineContext.config
    return remember(machineState, pageMachineContext, configState) {

        // Logs only when the mapping is recomputed, unlike the log above.
        if (DCLogger.ensure(LogLevel.Verbose)) {
            DCLogger.verbose {
                "[UICORE] producePageUIState machineState = $machineState "
            }
        }

        // Example: PageRelatedFetching gives Processing. RouteRelatedFailure gives a Failure with
        // the state's own errorInfo, the default channel and a Refetch payload. NoMatch gets a
        // Severe "No Match" error. TagRelatedFailure instead takes its channel, payload and error
        // from the state and passes false as a fourth argument. Any state not listed falls to a
        // Severe "weird page state" Failure.
        when (machineState) {

            PageState.Initializing,
            PageState.Checking,
            PageState.RouteRelatedFetching,
            PageState.PageRelatedFetching,
            PageState.TagRelatedFetching -> PageUIState.Processing


            is PageState.NoMatch -> PageUIState.Failure(
                targetChannel = pageMachine.defaultChannelName,
                eventPayload = EventPayload(
                    type = PageEvent.Refetch.type
                ),
                errorInfo = ErrorInfo(
                    level = ErrorLevel.Severe,
                    text = "No Match"
                )
            )
            is PageState.PageRelatedFailure -> PageUIState.Failure(
                targetChannel = pageMachine.defaultChannelName,
                eventPayload = EventPayload(
                    type = PageEvent.Refetch.type
                ),
                errorInfo = (machineState as PageState.PageRelatedFailure).errorInfo
            )

            is PageState.RouteRelatedFailure -> PageUIState.Failure(
                targetChannel = pageMachine.defaultChannelName,
                eventPayload = EventPayload(
                    type = PageEvent.Refetch.type
                ),
                errorInfo = (machineState as PageState.RouteRelatedFailure).errorInfo
            )

            is PageState.TagRelatedFailure -> PageUIState.Failure(
                targetChannel = (machineState as PageState.TagRelatedFailure).targetChannel,
                eventPayload = (machineState as PageState.TagRelatedFailure).eventPayload,
                errorInfo = (machineState as PageState.TagRelatedFailure).errorInfo,
                false
            )

            is PageState.Ready,
            PageState.RefreshOnReady -> {

                        // Takes the style entry under "_self" on its own; it is null when config,
                        // pageRaw, style or that key is missing.
                        val selfStyle = pageMachineContext.config?.pageRaw?.style?.get("_self")

                        // Every field except id and context comes from config.pageRaw and is null
                        // when config or pageRaw is null, because Ready alone does not ensure a
                        // config here.
                        PageUIState.Success(
                            id = pageMachineContext.id,
                            area = pageMachineContext.config?.pageRaw?.area,
                            areasTemplate = pageMachineContext.config?.pageRaw?.areasTemplate,
                            meshArea = pageMachineContext.config?.pageRaw?.meshArea,
                            component = pageMachineContext.config?.pageRaw?.component,
                            style = pageMachineContext.config?.pageRaw?.style,
                            channelName = pageMachineContext.config?.pageRaw?.channelName,
                            context = pageMachineContext,
                            selfStyle = selfStyle
                        )
            }

            else -> PageUIState.Failure(
                targetChannel = pageMachine.defaultChannelName,
                eventPayload = EventPayload(
                    type = PageEvent.Refetch.type
                ),
                errorInfo = ErrorInfo(
                    level = ErrorLevel.Severe,
                    text = "weird page state"
                )
            )
        }
    }
}
