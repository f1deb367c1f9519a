/*
 * Builds the payload of an action event that the UI publishes: the action's payload with the
 * system entries (such as "$parentId") merged over it.
 */
package com.quasatra.app.morpheus.misc.systempayload

import kotlinx.serialization.json.JsonElement

object SystemPayloadGenerator {
    fun generateActionEventPayload(
        payload: Map<String, JsonElement>,
        systemPayload: Map<String, JsonElement>,
    ): Map<String, JsonElement> = payload + systemPayload
}
