/*
 * Records what happened on screen, one timestamped line per entry (render data, scrolls,
 * interactions), for the debug overlay's trace file.
 */
package com.quasatra.app.morpheus.trace

import java.util.concurrent.CopyOnWriteArrayList

class Tracer {
    private val entries = CopyOnWriteArrayList<String>()

    fun trace(entry: String) {
        entries += "${System.currentTimeMillis()} $entry"
    }

    fun traceRenderDataTriggered(componentId: String, elementId: String) {
        trace("renderDataTriggered component=$componentId element=$elementId")
    }

    fun dump(): String = entries.joinToString("\n")
}
