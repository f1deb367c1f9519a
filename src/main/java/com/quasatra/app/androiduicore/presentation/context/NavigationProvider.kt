/*
 * Follows the design-cloud app's navigation events while its content is composed: a NAVIGATE
 * event on the app machine's channel (payload "url", and optionally "resourceId", the route that
 * sends it) goes to the navigator, unless it names a resource id outside resourceIdSet.
 */
package com.quasatra.app.androiduicore.presentation.context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.quasatra.app.androiduicore.presentation.navigation.NavigationInfo
import com.quasatra.app.androiduicore.presentation.navigation.Navigator
import com.quasatra.app.morpheus.core.eventbus.IEventEmitter
import com.quasatra.app.morpheus.core.eventbus.SubscribeOption
import com.quasatra.app.morpheus.misc.serializetion.toJsonElement
import com.quasatra.app.morpheus.model.EventPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

const val NAVIGATE_EVENT = "NAVIGATE"

@Composable
fun NavigationProvider(
    machineId: String,
    resourceIdSet: Set<String>,
    appEventEmitter: IEventEmitter,
    navigator: Navigator,
    content: @Composable () -> Unit,
) {
    val currentNavigator by rememberUpdatedState(navigator)
    LaunchedEffect(machineId, resourceIdSet, appEventEmitter) {
        val listener: suspend (EventPayload) -> Unit = { event ->
            val resourceId = event.text("resourceId")
            if (resourceId == null || resourceId in resourceIdSet) {
                withContext(Dispatchers.Main.immediate) {
                    currentNavigator.navigate(NavigationInfo(uri = event.text("url")))
                }
            }
        }
        try {
            appEventEmitter.subscribeWithChannel(
                machineId,
                SubscribeOption(id = machineId, events = listOf(NAVIGATE_EVENT)),
                listener,
            )
        } finally {
            appEventEmitter.unsubscribeWithChannel(machineId, listener)
        }
    }
    content()
}

private fun EventPayload.text(key: String): String? =
    (payload[key].toJsonElement() as? JsonPrimitive)?.takeIf { it.isString }?.content
