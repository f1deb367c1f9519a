/*
 * What MachineActions starts: a subscription (to a data-store path or an event channel) with the
 * function that runs it, and a running processor unit. runProcessorUnit starts a processor's unit
 * as a data-store handler machine, unless unitRefs already holds a machine under its id.
 */
package com.quasatra.app.morpheus.machine.infra

import com.quasatra.app.morpheus.ExtensionConfig
import com.quasatra.app.morpheus.machine.ContextBase
import com.quasatra.app.morpheus.machine.DCMachine
import com.quasatra.app.morpheus.machine.processorunit.datastorehandler.DataStoreHandlerMachine
import com.quasatra.app.morpheus.model.EventPayload
import com.quasatra.app.morpheus.model.valueobject.processorunit.DataStoreHandlerProcessorUnit

sealed class SubscribeUnit {
    abstract val executeFun: suspend () -> Unit

    class SubscribeUnitDataStore(
        val dataSource: String,
        val guard: String?,
        override val executeFun: suspend () -> Unit,
    ) : SubscribeUnit()

    class SubscribeUnitEvent(
        val channel: String,
        val listener: suspend (EventPayload) -> Unit,
        override val executeFun: suspend () -> Unit,
    ) : SubscribeUnit()
}

class MachineUnit(
    val id: String,
    val machine: DCMachine<*, *, *>,
)

internal fun runProcessorUnit(
    unit: DataStoreHandlerProcessorUnit,
    unitRefs: Map<String, DCMachine<*, *, *>>,
    unitId: String,
    contextBase: ContextBase,
    processorChannelName: String,
    rootDataStorePath: String,
    config: ExtensionConfig?,
): MachineUnit? {
    if (unitRefs.containsKey(unitId)) {
        logVerbose("unit $unitId is already running")
        return null
    }
    val context = getDataStoreHandlerContext(unit, contextBase.appGlobal, unitId, processorChannelName)
    return MachineUnit(unitId, DataStoreHandlerMachine(context, rootDataStorePath).also { it.start() })
}
