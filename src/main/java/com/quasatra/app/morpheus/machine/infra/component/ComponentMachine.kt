/*
 * One component of a page. Its context carries the component's definition (config) and, for the
 * nested components its content names, the definitions of all components the page fetched. Its id
 * is "pageId.componentId", its parent the page's id.
 */
package com.quasatra.app.morpheus.machine.infra.component

import com.quasatra.app.morpheus.core.AppGlobal
import com.quasatra.app.morpheus.machine.ContextBase
import com.quasatra.app.morpheus.model.aggregate.DCComponentRaw

class ComponentContext(
    override val appGlobal: AppGlobal,
    override val id: String,
    override val parent: String?,
    val config: DCComponentRaw,
    val componentConfigs: Map<String, DCComponentRaw>,
) : ContextBase()

class ComponentMachine(
    val context: ComponentContext,
)
