/*
 * Gives one element its data. An element with dataMapping queries is mapped through the app's
 * JsonPathMapper over {"$ds": the data store, "$item": the item of its list}, again on each change
 * of the store, of its list context or of its local mode (mainFlow); an element without queries
 * has its data at once (initialData). The model it carries takes the local mode (its parent's
 * mode) when it names no mode of its own. ChildStore keeps what an element's children were last
 * built as, and gives them scopes under the element's own.
 */
package com.quasatra.app.androiduicore.presentation.element.viewinfo

import com.quasatra.app.androiduicore.presentation.element.utils.ElementUIRaw
import com.quasatra.app.androiduicore.presentation.element.utils.MergedElementUIRaw
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ChildViewStateFlow
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.DynamicListContent
import com.quasatra.app.androiduicore.presentation.infra.component.ComponentState
import com.quasatra.app.morpheus.core.AppGlobal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

class DataMappingParser(
    val elementId: String,
    private val appGlobal: AppGlobal,
    componentState: ComponentState,
    dynListContent: DynamicListContent,
    localMode: String?,
    /** The element's position in its distinct parent, as it was created. */
    val distinctNodeIndex: Int?,
) {
    private val elementModel = componentState.data[elementId]
    private val listContext = MutableStateFlow(dynListContent)
    private val mode = MutableStateFlow(localMode)

    fun shouldDoDataMapping(): Boolean = !elementModel?.dataMapping.isNullOrEmpty()

    val initialData: MergedElementUIRaw? =
        if (shouldDoDataMapping()) null else MergedElementUIRaw(model(localMode), null)

    val mainFlow: Flow<MergedElementUIRaw> = combine(
        listContext,
        mode,
        appGlobal.dataStoreV2.subscribeV2("").onStart { emit(appGlobal.dataStoreV2.data) },
    ) { list, localMode, data ->
        val source = JsonObject(mapOf("\$ds" to (data ?: JsonNull), "\$item" to (list.item ?: JsonNull)))
        MergedElementUIRaw(
            model(localMode),
            elementModel?.dataMapping?.let { appGlobal.mapper.queriesToJsonElement(source, it) },
        )
    }

    fun updateDynListContext(content: DynamicListContent) = listContext.update { content }

    fun updateLocalMode(localMode: String?) = mode.update { localMode }

    private fun model(localMode: String?) =
        elementModel?.let { ElementUIRaw(it.copy(mode = it.mode ?: localMode)) }
}

class ChildStore(private val scope: CoroutineScope) {
    var child: ChildViewStateFlow? = null
        private set

    fun newChildScope(): CoroutineScope =
        CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))

    fun updateChild(child: ChildViewStateFlow) {
        this.child = child
    }
}
