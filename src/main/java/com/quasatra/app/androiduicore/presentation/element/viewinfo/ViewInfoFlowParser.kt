/*
 * Turns each element of a component tree into a StateFlow of view info: getElementViewInfoFlow
 * maps a DataMappingParser's output into MappedViewInfo, and every emission calls getNextLevelFlow
 * to resolve the element's node in componentState.content into child flows, which recurse the same
 * way. Each element owns one ChildStore holding its last child structure. getNextLevelFlow reads
 * that structure first, so ViewStateFlows at the same position with the same element id are reused
 * and updated, not rebuilt. Flows for positions that disappear have their scopes cancelled. The
 * new structure is written back at the end, ready for the next emission.
 */
package com.quasatra.app.androiduicore.presentation.element.viewinfo

import com.quasatra.app.androiduicore.presentation.element.utils.DCConfigUtils
import com.quasatra.app.androiduicore.presentation.element.utils.MergedElementUIRaw
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ChildList
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ChildViewStateFlow
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ComponentChild
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.DynamicListContent
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.MappedViewInfo
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.NoChild
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.SlotChild
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.SlotItemType
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.TabLayoutSlotChild
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ViewInfo
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ViewLoading
import com.quasatra.app.androiduicore.presentation.element.viewinfo.data.ViewStateFlow
import com.quasatra.app.androiduicore.presentation.infra.component.ComponentState
import com.quasatra.app.androiduicore.ui.element.slot.tablayout.DCTabLayoutSectionType
import com.quasatra.app.morpheus.core.AppGlobal
import com.quasatra.app.morpheus.model.valueobject.CarouselSlotNode
import com.quasatra.app.morpheus.model.valueobject.ComponentNode
import com.quasatra.app.morpheus.model.valueobject.DCLeafNode
import com.quasatra.app.morpheus.model.valueobject.DCNode
import com.quasatra.app.morpheus.model.valueobject.DistinctNode
import com.quasatra.app.morpheus.model.valueobject.DuplicateNode
import com.quasatra.app.morpheus.model.valueobject.ScrollBoxSlotNode
import com.quasatra.app.morpheus.model.valueobject.SingleNode
import com.quasatra.app.morpheus.model.valueobject.TabLayoutSlotNode

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A dispatcher over Dispatchers.Default with limitedParallelism(1), so at most one task dispatched
 * to it runs at a time, which serialises that work.
 */
val viewInfoFlowContext: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1, "viewInfoFlowContext")

/**
 * collect dataMappingParser update
 * */
fun getElementViewInfoFlow(
    scope: CoroutineScope,
    elementId: String,
    appGlobal: AppGlobal,
    componentState: ComponentState,
    dynListContent: DynamicListContent,
    localMode: String?,
    distinctNodeIndex: Int?
): ViewStateFlow {
    // Takes the mapping result and the model's mode from one mapped emission and passes them as
    // the parent data and the local mode for the next level.
    fun getChild(
        store: ChildStore,
        appGlobal: AppGlobal,
        elementId: String,
        dynamicListContent: DynamicListContent,
        componentState: ComponentState,
        elementUIRawTypeToMap: MergedElementUIRaw
    ): ChildViewStateFlow {
        val rawDataMappingResult = elementUIRawTypeToMap.rawDataMappingResult
        // The children's local mode comes from this element's model, not from the localMode
        // argument of the enclosing function. It is null when the model or its inner model is
        // absent.
        val localMode: String? = elementUIRawTypeToMap.model?.model?.mode
        return getNextLevelFlow(
            store,
            appGlobal,
            elementId,
            rawDataMappingResult,
            dynamicListContent,
            localMode,
            componentState
        )
    }

    // A new parser is built for each element flow; it is the source of mainFlow, initialData and
    // the mapping decision used below.
    val dataMappingParser =
        DataMappingParser(
            elementId,
            appGlobal,
            componentState,
            dynListContent,
            localMode,
            distinctNodeIndex
        )
    // One store per element, shared by every emission of this flow, so each getNextLevelFlow call
    // can diff against the children built by the previous one.
    val store = ChildStore(scope)
    val initialData = dataMappingParser.initialData
    // Fast path: when the parser needs no data mapping and already has initial data, the view info
    // and its children are built eagerly, once, into a fixed MutableStateFlow. Otherwise the
    // result follows mainFlow.
    val stateFlow = if (!dataMappingParser.shouldDoDataMapping() && initialData != null) {
        appGlobal.getTracer()?.traceRenderDataTriggered(componentState.id, elementId)
        MutableStateFlow(
            MappedViewInfo(
                elementId,
                initialData.model,
                initialData.rawDataMappingResult,
                dynListContent,
                getChild(store, appGlobal, elementId, dynListContent, componentState, initialData)
            )
        )
    } else {
        // Every upstream emission rebuilds MappedViewInfo and calls getChild, so the child
        // structure is diffed and updated on each mapping result, not only the first.
        dataMappingParser.mainFlow.map {
            appGlobal.getTracer()?.traceRenderDataTriggered(componentState.id, elementId)
            MappedViewInfo(
                elementId,
                it.model,
                it.rawDataMappingResult,
                dynListContent,
                getChild(store, appGlobal, elementId, dynListContent, componentState, it)
            )
        }.toLazyStateFlow(scope, ViewLoading(elementId))
    }
    // The parser is kept with the flow so that updatedChildFlow can later push a new list context
    // and local mode into a reused flow instead of rebuilding it.
    return ViewStateFlow(scope, stateFlow, dataMappingParser)
}


/**
 * parse next level
 * */
fun getNextLevelFlow(
    childStore: ChildStore,
    appGlobal: AppGlobal,
    parentElementId: String, //current parent parentElementId
    parentDataMappingResult: JsonElement?, // current parent element data mapping result
    parentDynListContent: DynamicListContent, // current element ->parent dynamicListContent
    localMode: String?, // current element -> new local mode
    componentState: ComponentState, //for get nextLevel element
): ChildViewStateFlow {
    // reuses the old flow when it still renders the same element, otherwise cancels it and builds a new one
    fun updatedChildFlow(
        old:ViewStateFlow?,
        store: ChildStore,
        appGlobal: AppGlobal,
        componentState: ComponentState,
        localMode: String?,
        elementId: String,
        content: DynamicListContent,
        distinctNodeIndex: Int? = null
    ): ViewStateFlow {
        // Reuse happens only when the previous flow at this position has a parser whose elementId
        // matches. A null old flow, or one built with a null parser, always falls through to a new
        // flow. A reused flow keeps the distinctNodeIndex it was created with.
        return if (old?.parser?.elementId == elementId) {
            old.parser?.updateDynListContext(content)
            old.parser?.updateLocalMode(localMode)
            old
        } else {
            // The replaced flow's scope is cancelled before the new one is created, so its
            // upstream collection stops and does not keep emitting into a dropped child.
            old?.flowScope?.cancel()
            getElementViewInfoFlow(
                store.newChildScope(),
                elementId,
                appGlobal,
                componentState,
                content,
                localMode,
                distinctNodeIndex
            )
        }
    }

    // The node for the parent id decides the child shape. A missing id gives null, which takes the
    // else branch and yields NoChild.
    val node: DCNode? = componentState.content[parentElementId]
    return when (node) {
        is DuplicateNode -> {
            // The item list is the mapping result itself when it is an array, or its "$list" entry
            // when it is an object. Anything else, including null or a non-array "$list", gives an
            // empty array and therefore zero children.
            val listElement = when (parentDataMappingResult) {
                is JsonArray -> parentDataMappingResult
                is JsonObject -> parentDataMappingResult["\$list"] as? JsonArray ?: JsonArray(
                    listOf()
                )

                else -> {
                    JsonArray(listOf())
                }
            }
            val childElementId = node.content
            val childList = childStore.child as? ChildList
            val oldChildFlows = childList?.childList ?: listOf()
            // A duplicate node repeats the single element id in node.content once per list item,
            // each with DynamicListContent(list, index). Example: going from 3 items to 2,
            // positions 0 and 1 match the same id, so they are reused and only receive their new
            // content.
            ChildList(List(listElement.size) {
                updatedChildFlow(
                    oldChildFlows.getOrNull(it),
                    childStore,
                    appGlobal,
                    componentState,
                    localMode,
                    childElementId,
                    DynamicListContent(listElement, it)
                )
            }.apply {
                // Surplus old children are cancelled by position. Example: 5 old flows and 3 new
                // ones gives the range 3..4, so the flows at indexes 3 and 4 are cancelled.
                if (oldChildFlows.size > this.size) {
                    for (index in this.size .. oldChildFlows.lastIndex) {
                        oldChildFlows.getOrNull(index)?.flowScope?.cancel()
                    }
                }
            })
        }

        is DistinctNode -> {
            // A distinct node lists different element ids. Reuse is by position, so inserting an
            // id at the front changes the id at every later position, and those flows are rebuilt.
            val childList = childStore.child as? ChildList
            val oldChildFlows = childList?.childList ?: listOf()
            val childElementIds = node.content
            ChildList(childElementIds.mapIndexed { index, elementId ->
                val oldChild = oldChildFlows.getOrNull(index)
                // An array result gives each child (array, index). An object gives its "$list" as
                // the list: a missing key yields a null list, while a non-array value yields an
                // empty one. Any other result passes the parent's own list content through
                // unchanged.
                val dynListContent = when (parentDataMappingResult) {
                    is JsonArray -> {
                        DynamicListContent(parentDataMappingResult, index)
                    }

                    is JsonObject -> {
                        DynamicListContent(
                            parentDataMappingResult["\$list"]?.let {
                                it as? JsonArray
                                    ?: JsonArray(
                                        listOf()
                                    )
                            }, index
                        )
                    }

                    else -> parentDynListContent
                }
                // The position index is passed as distinctNodeIndex, but only a newly created
                // child receives it.
                updatedChildFlow(
                    oldChild,
                    childStore,
                    appGlobal,
                    componentState,
                    localMode,
                    elementId,
                    dynListContent,
                    index
                )
            }.apply {
                if (oldChildFlows.size > this.size) {
                    for (index in this.size .. oldChildFlows.lastIndex) {
                        oldChildFlows.getOrNull(index)?.flowScope?.cancel()
                    }
                }
            })
        }

        is SingleNode -> {
            // A single node has one child, reused from the first entry of the previous ChildList
            // when that entry renders the same id. It always gets index 0.
            val oldChild = (childStore.child as? ChildList)?.childList?.firstOrNull()
            ChildList(
                listOf(
                    updatedChildFlow(
                        oldChild,
                        childStore,
                        appGlobal,
                        componentState,
                        localMode,
                        node.content,
                        parentDynListContent,
                        0
                    )
                )
            )
        }

        is CarouselSlotNode -> {
            // prev items
            val prevItems = node.content.prevItems
            // next items
            val nextItems = node.content.nextItems
            // slot
            val slotContainer = node.content.items //slot container must a distinct node
            // Items come only from a container that is a DistinctNode. Any other container makes
            // slotList null, which yields an empty item list.
            val slotList = (componentState.content[slotContainer] as? DistinctNode)?.content
            // When the previous structure was not a SlotChild, every old reference is null, so the
            // items, prev, next and container flows are all created fresh.
            val childList = (childStore.child as? SlotChild)
            val oldChildFlows = childList?.items ?: emptyList()
            // Carousel items inherit the parent's list content and are given no index, so their
            // distinctNodeIndex stays null.
            val slotItems = slotList?.mapIndexed { index, s ->
                updatedChildFlow(
                    oldChildFlows.getOrNull(index),
                    childStore,
                    appGlobal,
                    componentState,
                    localMode,
                    s,
                    parentDynListContent,
                    //carousel的items是distinctNode，不需要指定index
                )
            } ?: listOf()
            // Same positional cleanup as the list branches: old item flows beyond the new item
            // count have their scopes cancelled.
            if (oldChildFlows.size > slotItems.size) {
                for (index in slotItems.size ..  oldChildFlows.lastIndex) {
                    oldChildFlows.getOrNull(index)?.flowScope?.cancel()
                }
            }
            // The container element gets a flow of its own next to its items. Optional prev and
            // next flows are reused from the previous SlotChild when their ids still match.
            SlotChild(
                SlotItemType.Distinct,
                slotItems,
                prevItems?.let {
                    updatedChildFlow(
                        childList?.prevItems,
                        childStore,
                        appGlobal,
                        componentState,
                        localMode,
                        it,
                        parentDynListContent
                    )
                },
                nextItems?.let {
                    updatedChildFlow(
                        childList?.nextItems,
                        childStore,
                        appGlobal,
                        componentState,
                        localMode,
                        it,
                        parentDynListContent
                    )
                },
                updatedChildFlow(
                    childList?.slotContainer,
                    childStore,
                    appGlobal,
                    componentState,
                    localMode,
                    slotContainer,
                    parentDynListContent
                )
            )
        }

        is ScrollBoxSlotNode -> {
            // prev items
            val prevItems = node.content.prevItems
            // next items
            val nextItems = node.content.nextItems
            // slot
            val slotContainer = node.content.items //slot container must a distinct node
            // Unlike the carousel, the container node is matched by type, because a duplicate
            // container must produce no items here.
            val slotList = (componentState.content[slotContainer])
            val childList = (childStore.child as? SlotChild)
            val slotItems = when (slotList) {
                //不支持添加dynamic list
                is DuplicateNode -> {
                    // A duplicate container yields an empty item list, so dynamic lists are not
                    // expanded inside a scroll box.
                    emptyList()
                }

                is DistinctNode -> {
                    val oldChildFlows = childList?.items ?: emptyList()
                    val slotItems = slotList.content.mapIndexed { index, s ->
                        updatedChildFlow(
                            oldChildFlows.getOrNull(index),
                            childStore,
                            appGlobal,
                            componentState,
                            localMode,
                            s,
                            parentDynListContent
                        )
                    }
                    // Only the distinct branch cancels surplus item flows, trimming old flows past
                    // the new count.
                    if (oldChildFlows.size > slotItems.size) {
                        for (index in slotItems.size ..  oldChildFlows.lastIndex) {
                            oldChildFlows.getOrNull(index)?.flowScope?.cancel()
                        }
                    }
                    slotItems
                }

                else -> emptyList()
            }

            // The result has the same shape as the carousel's, so consumers can handle both slot
            // kinds as a SlotChild.
            SlotChild(
                SlotItemType.Distinct,
                slotItems,
                prevItems?.let {
                    updatedChildFlow(
                        childList?.prevItems,
                        childStore,
                        appGlobal,
                        componentState,
                        localMode,
                        it,
                        parentDynListContent
                    )
                },
                nextItems?.let {
                    updatedChildFlow(
                        childList?.nextItems,
                        childStore,
                        appGlobal,
                        componentState,
                        localMode,
                        it,
                        parentDynListContent
                    )
                },
                updatedChildFlow(
                    childList?.slotContainer,
                    childStore,
                    appGlobal,
                    componentState,
                    localMode,
                    slotContainer,
                    parentDynListContent
                )
            )
        }

        is TabLayoutSlotNode -> {
            // The previous tab structure is reused only if it was a TabLayoutSlotChild; otherwise
            // both tab flows are rebuilt.
            val childList = childStore.child as? TabLayoutSlotChild
            TabLayoutSlotChild(
                node.content.tabSection?.let {
                    // The section type is derived from the element type of the tabSection id and
                    // becomes Unknown when there is no tabSection.
                    DCTabLayoutSectionType.fromElementType(DCConfigUtils.getElementType(it, componentState))
                }?: DCTabLayoutSectionType.Unknown,
                updatedChildFlow(
                    childList?.tabBar,
                    childStore,
                    appGlobal,
                    componentState,
                    localMode,
                    node.content.tabBar ?: "",
                    parentDynListContent
                ),
                updatedChildFlow(
                    childList?.tabSection,
                    childStore,
                    appGlobal,
                    componentState,
                    localMode,
                    node.content.tabSection ?: "",
                    parentDynListContent
                )
            )
        }

        is ComponentNode -> {
            // Once a ComponentChild exists it is returned unchanged on every later call, so later
            // changes to the parent data or local mode do not rebuild a nested component.
            when(val old = childStore.child){
                is ComponentChild ->{
                    old
                }
                else ->{
                    // Visibility is checked only while no ComponentChild exists. An invisible
                    // component yields NoChild, and the next call checks it again.
                    if(node.visible){
                        val builderScope = childStore.newChildScope()
                        // The nested component gets its own ComponentState resolved from
                        // componentId, with the parent's list content passed in.
                        val newComponentState = getComponentStateFromComponent(
                            componentState,
                            node.componentId,
                            appGlobal,
                            parentDynListContent
                        )
                        val viewInfoState = ComponentViewInfoState(
                            builderScope,
                            appGlobal,
                            newComponentState,
                            parentDynListContent,
                            localMode
                        )
                        val viewInfoFlow = viewInfoState.areaInfo
                        // The parser is null because the data comes from viewInfoState.areaInfo.
                        // The lazy state flow starts with the default ViewLoading("") value.
                        ComponentChild(ViewStateFlow(
                            builderScope,
                            viewInfoFlow.toLazyStateFlow(builderScope),
                            parser = null
                        ))
                    }else{
                        NoChild
                    }
                }
            }
        }
        is DCLeafNode -> {
            // Leaf nodes render no children.
            NoChild
        }

        else -> NoChild
    }.also {
        // Runs for every branch, including NoChild, so the store always holds what this call
        // built, and the next call compares against it.
        childStore.updateChild(it)
    }
}


/**
 * Uses stateIn with SharingStarted.Lazily by default: the upstream starts with the first
 * subscriber and keeps running until coroutineScope is cancelled. Collectors see initialValue
 * until the first emission.
 */
fun Flow<ViewInfo>.toLazyStateFlow(
    coroutineScope: CoroutineScope,
    initialValue: ViewInfo = ViewLoading(""),
    started: SharingStarted = SharingStarted.Lazily
): StateFlow<ViewInfo> = stateIn(coroutineScope, started, initialValue)
